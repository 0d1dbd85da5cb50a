/*
 * Stand-in for the management database itself, which cannot be had here. Its data lies in one
 * H2 database, in H2's compatibility mode for this dialect: the system property mgmtdb.url names
 * it (else one in memory, kept for the JVM's life). On first use it gets the dictionary of
 * dictionary.sql and the PDBs that the system property mgmtdb.pdbs lists, comma-separated, each
 * open READ WRITE with a service of its own name. A container is a schema; a session starts in CDB$ROOT, and names not
 * found in its container resolve in CDB$ROOT. A user is a schema and a DBA_USERS row.
 * The statements H2 does not know (ALTER SESSION, ALTER SYSTEM, ALTER PLUGGABLE DATABASE, CREATE,
 * ALTER and DROP USER, GRANT, ALTER TABLE ... READ ONLY or READ WRITE) are carried out here on
 * the dictionary by the connection handed out; every other statement goes to H2 unchanged.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MgmtdbSession
{
    private static final String ROOT = "CDB$ROOT";

    // The statements carried out here, matched on the text with its white space folded.
    private static final Pattern[] OWN_STATEMENTS = {
        compile("ALTER SESSION SET CONTAINER ?= ?(\\S+)"),                                             // 0
        compile("ALTER SYSTEM (ENABLE|DISABLE) RESTRICTED SESSION"),                                     // 1
        compile("ALTER SYSTEM KILL SESSION '(\\d+),(\\d+)'( IMMEDIATE)?"),                                 // 2
        compile("ALTER SYSTEM SET (\\w+) ?= ?(.+) SCOPE ?= ?SPFILE"),                                     // 3
        compile("ALTER PLUGGABLE DATABASE (?:(\\S+) )?(CLOSE IMMEDIATE|OPEN UPGRADE|OPEN)"),             // 4
        compile("CREATE USER (\\w+) IDENTIFIED BY (\"[^\"]*\"|\\S+)(?: DEFAULT TABLESPACE (\\w+))?(.*)"), // 5
        compile("ALTER USER (\\w+) ACCOUNT UNLOCK IDENTIFIED BY (\"[^\"]*\"|\\S+)"),                   // 6
        compile("DROP USER (\\w+) CASCADE"),                                                            // 7
        compile("GRANT .*|ALTER TABLE \\S+ READ (ONLY|WRITE)|ALTER SESSION SET EVENTS .*")               // 8
    };

    private final Connection m_h2;
    private String m_container;

    private MgmtdbSession(Connection h2)
    {
        m_h2 = h2;
    }

    /**
     * Logs on: as SYS with internal_logon=SYSDBA, else as the user, whose account must be OPEN
     * with that password.
     */
    static Connection open(Properties info) throws SQLException
    {
        String url = System.getProperty("mgmtdb.url", "jdbc:h2:mem:mgmtdb;DB_CLOSE_DELAY=-1");
        MgmtdbSession session =
            new MgmtdbSession(DriverManager.getConnection(url + ";MODE=Oracle;NON_KEYWORDS=VALUE"));
        boolean sysdba = "SYSDBA".equalsIgnoreCase(info.getProperty("internal_logon"));
        String user = sysdba ? "SYS" : String.valueOf(info.getProperty("user")).toUpperCase();
        try
        {
            session.createDictionary();
            if (!sysdba && session.queryInt("SELECT COUNT(*) FROM CDB$ROOT.DBA_USERS WHERE USERNAME = ? "
                    + "AND PASSWORD = ? AND ACCOUNT_STATUS = 'OPEN'", user, info.getProperty("password")) == 0)
            {
                throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
            }
            session.update("INSERT INTO CDB$ROOT.V$SESSION VALUES (SESSION_ID(), 1, ?, 'ACTIVE', ?, 1)",
                           user, ROOT);
            session.setContainer(ROOT);
        }
        catch (SQLException e)
        {
            session.m_h2.close();
            throw e;
        }
        return (Connection) Proxy.newProxyInstance(MgmtdbSession.class.getClassLoader(),
                new Class<?>[] {Connection.class}, session::onConnection);
    }

    private void createDictionary() throws SQLException
    {
        synchronized (MgmtdbSession.class)
        {
            if (queryInt("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", ROOT) > 0)
            {
                return;
            }
            execute("RUNSCRIPT FROM 'classpath:/oracle/jdbc/dictionary.sql'");
            int conId = 3;
            for (String pdb : System.getProperty("mgmtdb.pdbs", "").split(","))
            {
                if (!pdb.isBlank())
                {
                    update("INSERT INTO CDB$ROOT.V$PDBS VALUES (?, ?, 'READ WRITE', 'NO')", conId++, pdb.trim());
                    update("INSERT INTO CDB$ROOT.V$SERVICES VALUES (?, ?)", pdb.trim(), pdb.trim());
                    execute("CREATE SCHEMA " + quoted(pdb.trim()));
                }
            }
        }
    }

    private Object onConnection(Object proxy, Method method, Object[] args) throws Throwable
    {
        switch (method.getName())
        {
            case "createStatement":
                return statement((Statement) invoke(m_h2, method, args), null);
            case "prepareStatement":
                if (ownStatement((String) args[0]) != null)
                {
                    return statement(null, (String) args[0]);
                }
                break;
            case "close":
                if (!m_h2.isClosed())
                {
                    update("DELETE FROM CDB$ROOT.V$SESSION WHERE SID = SESSION_ID()");
                }
                break;
            default:
                break;
        }
        return invoke(m_h2, method, args);
    }

    /**
     * A statement that carries out the statements of this stand-in and hands the others to H2's
     * statement; a prepared statement of this stand-in's own (ownSql) has no H2 statement.
     */
    private Statement statement(Statement h2Statement, String ownSql)
    {
        List<String> batch = new ArrayList<>();
        Class<?> type = (ownSql == null) ? Statement.class : PreparedStatement.class;
        return (Statement) Proxy.newProxyInstance(MgmtdbSession.class.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
            String sql = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : ownSql;
            switch (method.getName())
            {
                case "addBatch":
                    batch.add(sql);
                    return null;
                case "executeBatch":
                    int[] counts = new int[batch.size()];
                    for (int i = 0; i < counts.length; i++)
                    {
                        if (!run(batch.get(i)))
                        {
                            counts[i] = h2Statement.executeUpdate(batch.get(i));
                        }
                    }
                    batch.clear();
                    return counts;
                case "execute":
                case "executeUpdate":
                    if (run(sql))
                    {
                        return (method.getReturnType() == boolean.class) ? (Object) false : (Object) 0;
                    }
                    break;
                case "close":
                    if (h2Statement == null)
                    {
                        return null;
                    }
                    break;
                default:
                    break;
            }
            return invoke(h2Statement, method, args);
        });
    }

    private static Matcher ownStatement(String sql)
    {
        String folded = sql.trim().replaceAll("\\s+", " ");
        for (Pattern pattern : OWN_STATEMENTS)
        {
            Matcher m = pattern.matcher(folded);
            if (m.matches())
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Carries out one of this stand-in's statements.
     * @return false when the statement is not one of them
     */
    private boolean run(String sql) throws SQLException
    {
        Matcher m = ownStatement(sql);
        if (m == null)
        {
            return false;
        }
        // the container, user, parameter or mode that the statement names first
        String name = (m.groupCount() > 0 && m.group(1) != null) ? m.group(1).toUpperCase() : m_container;
        switch (Arrays.asList(OWN_STATEMENTS).indexOf(m.pattern()))
        {
            case 0:
                setContainer(name);
                break;
            case 1:
                update("UPDATE CDB$ROOT.V$PDBS SET RESTRICTED = ? WHERE NAME = ?",
                       name.equals("ENABLE") ? "YES" : "NO", m_container);
                break;
            case 2:
                if (update("DELETE FROM CDB$ROOT.V$SESSION WHERE SID = ? AND SERIAL# = ?", m.group(1), m.group(2)) == 0)
                {
                    throw new SQLException("ORA-00030: User session ID does not exist.", "72000", 30);
                }
                break;
            case 3:
                update("MERGE INTO CDB$ROOT.V$PARAMETER KEY (NAME) VALUES (?, ?)",
                       name.toLowerCase(), unquoted(m.group(2)));
                break;
            case 4:
                String mode = m.group(2).toUpperCase();
                update("UPDATE CDB$ROOT.V$PDBS SET OPEN_MODE = ? WHERE NAME <> 'PDB$SEED' AND (NAME = ? OR ? = 'ALL')",
                       mode.equals("OPEN") ? "READ WRITE" : mode.equals("OPEN UPGRADE") ? "MIGRATE" : "MOUNTED",
                       name, name);
                break;
            case 5:
                execute("CREATE SCHEMA " + quoted(name));
                update("INSERT INTO CDB$ROOT.DBA_USERS VALUES (?, ?, ?, ?)", name,
                       m.group(4).toUpperCase().contains("ACCOUNT LOCK") ? "EXPIRED & LOCKED" : "OPEN",
                       (m.group(3) == null) ? "USERS" : m.group(3).toUpperCase(), unquoted(m.group(2)));
                break;
            case 6:
                requireUser(update("UPDATE CDB$ROOT.DBA_USERS SET ACCOUNT_STATUS = 'OPEN', PASSWORD = ? "
                                   + "WHERE USERNAME = ?", unquoted(m.group(2)), name), name);
                break;
            case 7:
                requireUser(update("DELETE FROM CDB$ROOT.DBA_USERS WHERE USERNAME = ?", name), name);
                execute("DROP SCHEMA " + quoted(name) + " CASCADE");
                break;
            default:
                // GRANT, ALTER TABLE ... READ ONLY or READ WRITE and ALTER SESSION SET EVENTS are accepted
                break;
        }
        return true;
    }

    private static void requireUser(int rows, String name) throws SQLException
    {
        if (rows == 0)
        {
            throw new SQLException("ORA-01918: user '" + name + "' does not exist", "42000", 1918);
        }
    }

    private void setContainer(String name) throws SQLException
    {
        int conId = ROOT.equals(name) ? 1
            : queryInt("SELECT NVL(MAX(CON_ID), 0) FROM CDB$ROOT.V$PDBS WHERE NAME = ?", name);
        if (conId == 0)
        {
            throw new SQLException("ORA-65011: Pluggable database " + name + " does not exist.", "99999", 65011);
        }
        execute("SET SCHEMA " + quoted(name));
        execute("SET SCHEMA_SEARCH_PATH " + quoted(name) + ", " + ROOT);
        update("UPDATE CDB$ROOT.V$SESSION SET CON_ID = ?, SERVICE_NAME = ? WHERE SID = SESSION_ID()", conId, name);
        m_container = name;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException
    {
        PreparedStatement stmt = m_h2.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
        {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    private void execute(String sql) throws SQLException
    {
        try (Statement stmt = m_h2.createStatement())
        {
            stmt.execute(sql);
        }
    }

    private int update(String sql, Object... params) throws SQLException
    {
        try (PreparedStatement stmt = prepare(sql, params))
        {
            return stmt.executeUpdate();
        }
    }

    private int queryInt(String sql, Object... params) throws SQLException
    {
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery())
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private static Pattern compile(String regex)
    {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    private static String quoted(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String unquoted(String value)
    {
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    /**
     * DBMS_ASSERT.SIMPLE_SQL_NAME: the name itself when it is a simple SQL name.
     */
    public static String simpleSqlName(String name) throws SQLException
    {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\""))
        {
            throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
        }
        return name;
    }

    /**
     * TO_NUMBER: the number that the text holds.
     */
    public static BigDecimal toNumber(String value) throws SQLException
    {
        try
        {
            return (value == null) ? null : new BigDecimal(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("ORA-01722: invalid number", "42000", 1722);
        }
    }
}
