/*
 * Prepares each test against a fresh management database. settings points every cluster fact the
 * library reads at system properties under a new temporary directory, including a new in-memory H2
 * URL, so no database state carries over between tests. seed then builds the schema over one
 * SYSDBA session and hands that connection back. query and execute run ad hoc SQL on a connection
 * for assertions. settings must run before seed or any MgmtUtil lookup, because both read these
 * properties.
 */
package oracle.cluster.mgmtcommon;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Sets up the stand-ins under stubs/ through their settings: a domain services cluster whose
 * node hosts a running MGMTDB, each time with a fresh, empty management database.
 */
final class Fixture
{
    /**
     * The two PDB names that mgmtdb.pdbs lists; seed runs the PDB script in PDB only.
     */
    static final String PDB = "GIMR_DSCREP_10";
    static final String OTHER_PDB = "GIMR_CLUREP_11";
    static final String CLUSTER = "clu-a";
    static final String GUID = "aaaa0000aaaa0000aaaa0000aaaa0000";
    static final String OTHER_CLUSTER = "clu-b";
    static final String OTHER_GUID = "bbbb0000bbbb0000bbbb0000bbbb0000";
    static final String VERSION = "19.0.0.0.0";
    /** The home that holds the schema scripts under has/mgmtdb/sql. */
    static final String SQL_HOME = Paths.get("src", "main", "resources").toAbsolutePath().toString();

    /**
     * Properties that single tests set; settings clears them because system properties live for
     * the whole JVM, and one test's values would otherwise leak into the next.
     */
    private static final String[] SET_BY_TESTS = {"mgmt.clscred.file", "crs.mgmtdb.pdb", "crs.mgmtdb.service",
                                                 "cha.models.loaded"};

    private Fixture()
    {
    }

    static void settings(Path dir) throws Exception
    {
        for (String name : SET_BY_TESTS)
        {
            System.clearProperty(name);
        }
        String base = dir.resolve("base").toString();
        System.setProperty("crs.home", dir.resolve("home").toString());
        System.setProperty("crs.oracle.base", base);
        System.setProperty("crs.version", VERSION);
        System.setProperty("crs.cluster.name", CLUSTER);
        System.setProperty("crs.cluster.guid", GUID);
        System.setProperty("crs.cluster.class", "DOMAIN_CLUSTER");
        System.setProperty("crs.cluster.type", "flex");
        System.setProperty("crs.local.node", "node1");
        System.setProperty("crs.mgmtdb.node", "node1");
        System.setProperty("crs.mgmtdb.state", "running");
        System.setProperty("crs.mgmtdb.instance", "-MGMTDB");
        System.setProperty("crs.mgmtlsnr.address", "(ADDRESS=(PROTOCOL=tcp)(HOST=localhost)(PORT=1525))");
        // A random database name with DB_CLOSE_DELAY=-1 keeps each in-memory database alive across
        // connections, yet separate for each call of settings.
        System.setProperty("mgmtdb.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        System.setProperty("mgmtdb.pdbs", PDB + "," + OTHER_PDB);
        // Creates the log directory under the base, where runSql writes its script logs.
        Files.createDirectories(Paths.get(MgmtDBModule.getLogDir(base)));
    }

    /**
     * Connects as SYSDBA and runs the schema scripts, the PDB's in PDB; the session ends in the
     * root. PCMRADMIN is created locked with the given password.
     */
    static Connection seed(Mgmtjdbc mgmtjdbc, String adminPassword) throws Exception
    {
        Connection conn = mgmtjdbc.connect();
        runScript(mgmtjdbc, conn, MgmtCommonConstants.CATSEEDROOT_FILE_LOCATION, List.of(adminPassword));
        runScript(mgmtjdbc, conn, MgmtCommonConstants.PDB_NEWSEQ_SCRIPT, Collections.emptyList());
        runScript(mgmtjdbc, conn, MgmtCommonConstants.CATROOTUPGRADE_REGISTRY, Collections.emptyList());
        // The PDB seed script must run inside the PDB, so the container switch comes between the
        // root scripts and it.
        mgmtjdbc.alterContainer(PDB);
        runScript(mgmtjdbc, conn, MgmtCommonConstants.CATSEEDPDB_FILE_LOCATION, Collections.emptyList());
        mgmtjdbc.alterContainer(MgmtCommonConstants.ROOT_CONTAINER);
        return conn;
    }

    private static void runScript(Mgmtjdbc mgmtjdbc, Connection conn, String script, List<String> args)
        throws MgmtDBException
    {
        // Nested script paths resolve against SQL_HOME; true stops at the first failing statement
        // (error 1101, as MgmtjdbcTest shows), so a broken schema script fails setup at once.
        mgmtjdbc.runSql(conn, new File(SQL_HOME + script), SQL_HOME, args, true, null);
    }

    /**
     * @return the first column of the first row, or null when there is none
     */
    static String query(Connection conn, String sql, Object... params) throws Exception
    {
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameter indexes start at 1, hence i + 1.
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static void execute(Connection conn, String sql) throws Exception
    {
        try (Statement stmt = conn.createStatement())
        {
            stmt.execute(sql);
        }
    }
}
