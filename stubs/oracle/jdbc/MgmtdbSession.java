/*
 * Stand-in for the management database itself, which cannot be had here. Its data lies in one
 * H2 database, in H2's compatibility mode for this dialect: the system property mgmtdb.url names
 * it (else one in memory, kept for the JVM's life). On first use it gets the dictionary of
 * dictionary.sql and the PDBs that the system property mgmtdb.pdbs lists, comma-separated, each
 * open READ WRITE with a service of its own name.
 * How containers, users and objects map onto H2:
 * - A container C is the H2 schema C; the session's current schema is its container, so the
 *   objects it creates unqualified are C's. Names not found in C resolve in CDB$ROOT.
 * - A user is a row of CDB$ROOT.CDB_USERS with the container that created it; DBA_USERS shows
 *   the current container's users and the common ones, created in CDB$ROOT.
 * - The objects of user U in container C lie in the H2 schema "C.U": a statement's U.X names
 *   "C.U".X when C holds X or the statement creates X, else "CDB$ROOT.U".X.
 * A session starts in the PDB that the service its URL names belongs to (V$SERVICES), else in
 * CDB$ROOT. The statements H2 does not know (ALTER SESSION, ALTER SYSTEM, ALTER PLUGGABLE
 * DATABASE, CREATE, ALTER and DROP USER, GRANT, ALTER TABLE ... READ ONLY or READ WRITE) are
 * carried out here on the dictionary by the connection handed out; every other statement goes
 * to H2 with its users' names mapped. A statement that names DBA_DATA_FILES first writes the
 * store out (CHECKPOINT), so that the sizes it shows are those on disk.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
        compile("ALTER TABLE (\\S+) READ (ONLY|WRITE)"),                                                 // 8
        compile("GRANT .*|ALTER SESSION SET EVENTS .*")                                                  // 9
    };

    // A name qualified by another, such as a user's, and the start of a statement that creates an object.
    private static final Pattern QUALIFIED =
        Pattern.compile("(?<![\\w$#.\"])([A-Za-z][\\w$#]*)\\.([A-Za-z][\\w$#]*)");
    private static final Pattern CREATED = compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:TABLE|VIEW|SEQUENCE)\\s+");
    private static final Pattern SERVICE = compile("(?:SERVICE_NAME\\s*=\\s*|@//[^/]*/)([\\w$#.-]+)");

    private final Connection m_h2;
    private String m_container;

    private MgmtdbSession(Connection h2)
    {
        m_h2 = h2;
    }

    /**
     * Logs on to the PDB of the service that the URL names, else to CDB$ROOT: as SYS with
     * internal_logon=SYSDBA, else as a user of that container, whose account must be OPEN.
     */
    static Connection open(String url, Properties info) throws SQLException
    {
        String h2Url = System.getProperty("mgmtdb.url", "jdbc:h2:mem:mgmtdb;DB_CLOSE_DELAY=-1");
        MgmtdbSession session =
            new MgmtdbSession(DriverManager.getConnection(h2Url + ";MODE=Oracle;NON_KEYWORDS=VALUE"));
        boolean sysdba = "SYSDBA".equalsIgnoreCase(info.getProperty("internal_logon"));
        String user = sysdba ? "SYS" : String.valueOf(info.getProperty("user")).toUpperCase();
        Matcher service = SERVICE.matcher(url);
        try
        {
            session.createDictionary();
            session.setContainer(!service.find() ? ROOT : session.queryString("SELECT NVL(MAX(PDB), ?) "
                    + "FROM CDB$ROOT.V$SERVICES WHERE UPPER(NAME) = UPPER(?)", ROOT, service.group(1)));
            String status = sysdba ? "OPEN" : session.queryString("SELECT MAX(ACCOUNT_STATUS) "
                    + "FROM CDB$ROOT.DBA_USERS WHERE USERNAME = ? AND PASSWORD = ?",
                    user, info.getProperty("password"));
            if (status == null)
            {
                throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
            }
            if (!status.equals("OPEN"))
            {
                throw new SQLException("ORA-28000: The account is locked.", "72000", 28000);
            }
            session.update("INSERT INTO CDB$ROOT.V$SESSION SELECT SESSION_ID(), 1, ?, 'ACTIVE', ?, "
                           + "NVL(MAX(CON_ID), 1) FROM CDB$ROOT.V$PDBS WHERE NAME = ?",
                           user, session.m_container, session.m_container);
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
                args[0] = mapUsers((String) args[0]);
                if (ownStatement((String) args[0]) != null)
                {
                    return statement(null, (String) args[0]);
                }
                break;
            case "getMetaData":
                // the schemas are the users that the current container lists
                DatabaseMetaData metaData = m_h2.getMetaData();
                return Proxy.newProxyInstance(MgmtdbSession.class.getClassLoader(),
                        new Class<?>[] {DatabaseMetaData.class}, (meta, metaMethod, metaArgs) -> {
                    if (metaMethod.getName().equals("getSchemas") && metaArgs == null)
                    {
                        Statement stmt = m_h2.createStatement();
                        stmt.closeOnCompletion();
                        return stmt.executeQuery("SELECT USERNAME TABLE_SCHEM, NULL TABLE_CATALOG "
                                                 + "FROM CDB$ROOT.DBA_USERS");
                    }
                    return invoke(metaData, metaMethod, metaArgs);
                });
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
            String sql = ownSql;
            if (args != null && args.length > 0 && args[0] instanceof String
                && (method.getName().startsWith("execute") || method.getName().equals("addBatch")))
            {
                sql = mapUsers((String) args[0]);
                args[0] = sql;
            }
            switch (method.getName())
            {
                case "addBatch":
                    batch.add(sql);
                    return null;
                case "executeBatch":
                    try
                    {
                        int[] counts = new int[batch.size()];
                        for (int i = 0; i < counts.length; i++)
                        {
                            if (!run(batch.get(i)))
                            {
                                counts[i] = h2Statement.executeUpdate(batch.get(i));
                            }
                        }
                        return counts;
                    }
                    finally
                    {
                        batch.clear();
                    }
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

    /**
     * Maps each U.X whose U is a user of the current container onto the schema of U's objects:
     * "C.U" when the current container C holds X or the statement creates X, else "CDB$ROOT.U".
     */
    private String mapUsers(String sql) throws SQLException
    {
        if (sql.toUpperCase().contains("DBA_DATA_FILES"))
        {
            execute("CHECKPOINT");
        }
        Matcher created = CREATED.matcher(sql);
        int createdAt = created.lookingAt() ? created.end() : -1;
        Matcher m = QUALIFIED.matcher(sql);
        StringBuffer mapped = new StringBuffer();
        while (m.find())
        {
            String user = m.group(1).toUpperCase();
            if (sql.substring(0, m.start()).chars().filter(c -> c == '\'').count() % 2 == 1
                || queryInt("SELECT COUNT(*) FROM CDB$ROOT.DBA_USERS WHERE USERNAME = ?", user) == 0)
            {
                continue;
            }
            String schema = m_container + "." + user;
            if (m.start() == createdAt)
            {
                execute("CREATE SCHEMA IF NOT EXISTS " + quoted(schema));
            }
            else if (queryInt("SELECT (SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?1 "
                              + "AND TABLE_NAME = ?2) + (SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES "
                              + "WHERE SEQUENCE_SCHEMA = ?1 AND SEQUENCE_NAME = ?2)",
                              schema, m.group(2).toUpperCase()) == 0)
            {
                schema = ROOT + "." + user;
            }
            m.appendReplacement(mapped, Matcher.quoteReplacement(quoted(schema) + "." + m.group(2)));
        }
        m.appendTail(mapped);
        return mapped.toString();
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
        // the container, user, parameter, mode or table that the statement names first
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
                queryString("SELECT ABORT_SESSION(?)", Integer.valueOf(m.group(1)));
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
                update("INSERT INTO CDB$ROOT.CDB_USERS VALUES (?, ?, ?, ?, ?)", m_container, name,
                       m.group(4).toUpperCase().contains("ACCOUNT LOCK") ? "EXPIRED & LOCKED" : "OPEN",
                       (m.group(3) == null) ? "USERS" : m.group(3).toUpperCase(), unquoted(m.group(2)));
                break;
            case 6:
                requireUser(update("UPDATE CDB$ROOT.CDB_USERS SET ACCOUNT_STATUS = 'OPEN', PASSWORD = ? "
                                   + "WHERE USERNAME = ? AND CON_NAME IN (?, ?)", unquoted(m.group(2)), name,
                                   m_container, ROOT), name);
                break;
            case 7:
                requireUser(update("DELETE FROM CDB$ROOT.CDB_USERS WHERE USERNAME = ? AND CON_NAME = ?",
                                   name, m_container), name);
                execute("DROP SCHEMA IF EXISTS " + quoted(m_container + "." + name) + " CASCADE");
                break;
            case 8:
                // a read only table has a trigger that refuses every write
                try
                {
                    execute("SELECT * FROM " + m.group(1) + " WHERE 1 = 0");
                }
                catch (SQLException e)
                {
                    throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
                }
                execute(m.group(2).equalsIgnoreCase("ONLY")
                        ? "CREATE TRIGGER IF NOT EXISTS " + m.group(1) + "_READ_ONLY BEFORE INSERT, UPDATE, DELETE ON "
                          + m.group(1) + " CALL '" + ReadOnlyTable.class.getName() + "'"
                        : "DROP TRIGGER IF EXISTS " + m.group(1) + "_READ_ONLY");
                break;
            default:
                // GRANT and ALTER SESSION SET EVENTS are accepted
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
        return Integer.parseInt(queryString(sql, params));
    }

    private String queryString(String sql, Object... params) throws SQLException
    {
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery())
        {
            rs.next();
            return rs.getString(1);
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
     * The trigger of a read only table: every write is refused.
     */
    public static final class ReadOnlyTable implements org.h2.api.Trigger
    {
        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
        {
            throw new SQLException("ORA-12081: update operation not allowed on table", "99999", 12081);
        }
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
