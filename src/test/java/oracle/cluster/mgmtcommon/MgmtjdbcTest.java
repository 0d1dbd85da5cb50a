/*
 * Exercises Mgmtjdbc against a freshly seeded management database. Before each test, seed opens
 * one SYSDBA session, held in conn and mgmtjdbc and left in the root; after each test that session
 * is closed. Tests open further sessions as PCMRADMIN or CHM once unlockDefaultUsers has set their
 * passwords, then check the results through conn with SQL on the V$ views and tables. Container
 * switches made through mgmtjdbc last for later calls in the same test, so each test first
 * switches to the container it needs.
 */
package oracle.cluster.mgmtcommon;

import static oracle.cluster.mgmtcommon.Fixture.OTHER_CLUSTER;
import static oracle.cluster.mgmtcommon.Fixture.OTHER_GUID;
import static oracle.cluster.mgmtcommon.Fixture.OTHER_PDB;
import static oracle.cluster.mgmtcommon.Fixture.PDB;
import static oracle.cluster.mgmtcommon.Fixture.VERSION;
import static oracle.cluster.mgmtcommon.Fixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.cluster.common.ClusterClassification;
import oracle.cluster.mgmtcommon.MgmtPdbToCluMap.ClusterProperties;
import oracle.cluster.mgmtua.MgmtuaConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 9: the management database through Mgmtjdbc.
 */
class MgmtjdbcTest
{
    /**
     * PCMRADMIN's seed password; the account stays locked with it until unlockDefaultUsers gives
     * it a new one.
     */
    private static final String ADMIN_PASSWORD = "Initial1";

    @TempDir
    Path dir;

    private Mgmtjdbc mgmtjdbc;
    private Connection conn;
    /**
     * PCMRADMIN's password after unlockDefaultUsers; null until then.
     */
    private String adminPassword;

    @BeforeEach
    void seed() throws Exception
    {
        Fixture.settings(dir);
        mgmtjdbc = new Mgmtjdbc();
        conn = Fixture.seed(mgmtjdbc, ADMIN_PASSWORD);
    }

    @AfterEach
    void disconnect() throws Exception
    {
        mgmtjdbc.disconnect();
    }

    private MgmtServerCluster serverCluster()
    {
        return new MgmtServerCluster(Fixture.CLUSTER, Fixture.GUID, new ClusterVersion());
    }

    private MgmtClientCluster otherCluster()
    {
        // The other cluster as a client; its name keys the credentials entries and its PDB is
        // OTHER_PDB.
        return new MgmtClientCluster(OTHER_CLUSTER, OTHER_GUID, new ClusterVersion());
    }

    /**
     * Creates CHM in the PDB and unlocks it and PCMRADMIN with new passwords; keeps PCMRADMIN's
     * and returns CHM's. The session stays in the PDB.
     */
    private String unlockDefaultUsers(String pdb) throws Exception
    {
        // The schema changes run in the PDB, so the switch comes first, and it also leaves the
        // session there for the caller.
        mgmtjdbc.alterContainer(pdb);
        // CHM is created from PCMRADMIN's schema in SYSAUX; createNewSchema fails with 1140 when
        // that source schema is missing.
        mgmtjdbc.createNewSchema("PCMRADMIN", "CHM", "SYSAUX", pdb);
        List<MgmtCredentials> users = new ArrayList<>();
        users.add(new MgmtCredentials("PCMRADMIN"));
        users.add(new MgmtCredentials("CHM"));
        // The list order fixes the indexes read below: 0 is PCMRADMIN and 1 is CHM.
        mgmtjdbc.alterUserInfo(pdb, users);
        adminPassword = new String(users.get(0).getPass());
        return new String(users.get(1).getPass());
    }

    /** Connects as the user through the SCAN to the PDB's service. */
    private static Connection connectToPdb(String pdb, MgmtUser user, String password) throws Exception
    {
        return new Mgmtjdbc().connect("scan", "1521", pdb, user, password);
    }

    @Test
    void connectsAsSysdbaAndAsAnUnlockedUserThroughTheListener() throws Exception
    {
        unlockDefaultUsers(PDB);
        // The listener connect string carries the address from crs.mgmtlsnr.address.
        assertTrue(mgmtjdbc.connectUsingListener().contains("(HOST=localhost)(PORT=1525)"));

        Mgmtjdbc admin = new Mgmtjdbc();
        // The PCMRADMIN session shows in V$SESSION while it is open; disconnect both closes its
        // connection and ends the session.
        Connection adminConn = admin.connect(serverCluster(), otherCluster(), MgmtUser.PCMRADMIN_USER, adminPassword);
        String adminSessions = "SELECT COUNT(*) FROM V$SESSION WHERE USERNAME = 'PCMRADMIN'";
        assertEquals("1", query(conn, adminSessions));
        admin.disconnect();
        assertTrue(adminConn.isClosed());
        assertEquals("0", query(conn, adminSessions));

        Mgmtjdbc sys = new Mgmtjdbc();
        // A SYSDBA connect by URL and a connect by home both find the database in CDB mode.
        assertEquals("YES", query(sys.connect("jdbc:oracle:oci:@mgmtdb"), "SELECT CDB FROM V$DATABASE"));
        assertTrue(sys.isMgmtdbInCDBMode());
        sys.connectusingHome(Fixture.SQL_HOME);
        assertTrue(sys.isMgmtdbInCDBMode());
        sys.disconnect();
    }

    @Test
    void aWrongPasswordIsRefusedWith1005() throws Exception
    {
        unlockDefaultUsers(PDB);
        // A wrong password fails the connect with 1005, not with a raw SQLException.
        assertEquals("1005", assertThrows(MgmtDBException.class,
            () -> new Mgmtjdbc().connect(serverCluster(), otherCluster(), MgmtUser.PCMRADMIN_USER, adminPassword + "x"))
                     .getErrorCode());
    }

    @Test
    void aClientClusterConnectsThroughTheScanOfItsCredentials() throws Exception
    {
        String password = unlockDefaultUsers(OTHER_PDB);
        Path credentials = dir.resolve("clscred.properties");
        // The entries are keyed by the client cluster's name, and the service is that cluster's
        // PDB.
        Files.write(credentials, Arrays.asList(OTHER_CLUSTER + ".scan.name=scan-a", OTHER_CLUSTER + ".scan.port=1521",
                                               OTHER_CLUSTER + ".service.name=" + OTHER_PDB));
        System.setProperty("mgmt.clscred.file", credentials.toString());
        System.setProperty("crs.cluster.class", "MEMBER_CLUSTER");

        // The thin URL is built as //scan:port/service from the three entries: scan-a, 1521 and
        // GIMR_CLUREP_11.
        assertEquals("jdbc:oracle:thin:@//scan-a:1521/" + OTHER_PDB,
                     mgmtjdbc.connectUsingScan(serverCluster(), otherCluster()));
        Mgmtjdbc chm = new Mgmtjdbc();
        chm.connect(serverCluster(), otherCluster(), MgmtUser.CHM_USER, password);
        // The CHM session runs on the service named in the file.
        assertEquals(OTHER_PDB, query(conn, "SELECT SERVICE_NAME FROM V$SESSION WHERE USERNAME = 'CHM'"));
        chm.disconnect();

        MgmtClientCluster unknown = new MgmtClientCluster("clu-x", null, new ClusterVersion());
        // A client with no entries in the file fails with 1005, MgmtClsCred's code for an absent
        // entry.
        assertEquals("1005", assertThrows(MgmtDBException.class,
            () -> chm.connect(serverCluster(), unknown, MgmtUser.CHM_USER, password)).getErrorCode());
    }

    private File script(String... lines) throws Exception
    {
        Path script = dir.resolve("test.sql");
        Files.write(script, Arrays.asList(lines));
        return script.toFile();
    }

    @Test
    void runSqlSubstitutesArgumentsSkipsFailuresAndTakesNestedScriptsFromTheOldHome() throws Exception
    {
        // The script holds a comment, a statement using &1, a failing insert, an insert split over
        // two lines and ended by a slash, and a nested script path under ORIG_SQL_LOCATION.
        File script = script("-- a comment", "CREATE TABLE T_&1 (X NUMBER);", "INSERT INTO NO_SUCH_TABLE VALUES (1);",
                             "INSERT INTO T_&1", "  VALUES (&2)", "/",
                             MgmtCommonConstants.ORIG_SQL_LOCATION + "/common/catseedpdb.sql");
        mgmtjdbc.alterContainer(OTHER_PDB);
        // A and 42 fill &1 and &2, giving table T_A with X = 42; the last argument is the home
        // that nested ORIG_SQL_LOCATION paths are read from.
        mgmtjdbc.runSql(conn, script, dir.toString(), Arrays.asList("A", "42"), Fixture.SQL_HOME);

        assertEquals("42", query(conn, "SELECT X FROM T_A"));
        // The nested PDB seed script ran: its parameter table exists and is empty.
        assertEquals("0", query(conn, "SELECT COUNT(*) FROM GIMR_PDB_PARAMS_TBL"));
        // Without break on error the failing statement is written to test.sql.log in the log
        // directory, and the script carries on past it.
        String log = new String(Files.readAllBytes(Paths.get(MgmtDBModule.getLogDir(MgmtUtil.getCrsHomeOracleBase()),
                                                             "test.sql.log")));
        assertTrue(log.contains("INSERT INTO NO_SUCH_TABLE"));
    }

    @Test
    void runSqlStopsAtTheFirstFailureWith1101WhenBreakOnError() throws Exception
    {
        File script = script("CREATE TABLE T_B (X NUMBER);", "INSERT INTO NO_SUCH_TABLE VALUES (1);",
                             "INSERT INTO T_B VALUES (1);");
        // With break on error the script stops at the failing insert with 1101, so the last insert
        // never runs and T_B stays empty.
        MgmtDBException e = assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.runSql(conn, script, dir.toString(), null, true, null));
        assertEquals("1101", e.getErrorCode());
        assertEquals("0", query(conn, "SELECT COUNT(*) FROM T_B"));
    }

    @Test
    void usersAreCreatedLockedThenUnlockedWithTheirNewPasswords() throws Exception
    {
        assertEquals("SYSAUX", mgmtjdbc.getDefaultTablespace("PCMRADMIN", PDB));
        List<String> names = Arrays.asList("PCMR%", "CHM");
        // Before any unlock neither user is listed for the PDB.
        assertEquals(Collections.emptyList(), mgmtjdbc.getUsersToUnlock(names, PDB));
        String password = unlockDefaultUsers(PDB);
        // After the unlock both are listed; the pattern PCMR% brings in PCMRADMIN.
        assertEquals(new TreeSet<>(Arrays.asList("CHM", "PCMRADMIN")), new TreeSet<>(mgmtjdbc.getUsersToUnlock(names, PDB)));
        // The lists are per PDB: in OTHER_PDB only PCMRADMIN is listed.
        assertEquals(Arrays.asList("PCMRADMIN"), mgmtjdbc.getUsersToUnlock(names, OTHER_PDB));
        // CHM's new password works for a login through the SCAN.
        connectToPdb(PDB, MgmtUser.CHM_USER, password).close();

        // resetRepos and createUser drop the user and create it again, locked, in the cluster's PDB
        assertTrue(mgmtjdbc.resetRepos("CHM", "Reset1", "SYSAUX", PDB));
        // After the reset CHM drops out of the list.
        assertEquals(Arrays.asList("PCMRADMIN"), mgmtjdbc.getUsersToUnlock(names, PDB));
        mgmtjdbc.insertCluRepPropsRecord(PDB, Fixture.CLUSTER, Fixture.GUID, VERSION);
        mgmtjdbc.insertCluRepPropsRecord(OTHER_PDB, OTHER_CLUSTER, OTHER_GUID, VERSION);
        // Each createUser call lands in the PDB registered for its client cluster: SYSAUX in PDB,
        // USERS in OTHER_PDB.
        mgmtjdbc.createUser(serverCluster(), new MgmtClientCluster(Fixture.CLUSTER, Fixture.GUID, new ClusterVersion()),
                            MgmtUser.CHM_USER, "SYSAUX");
        mgmtjdbc.createUser(serverCluster(), otherCluster(), MgmtUser.CHM_USER, "USERS");
        // As listsAndSwitchesContainers shows, a count of 1 means the SYSDBA session now sits in
        // OTHER_PDB.
        assertEquals(1, mgmtjdbc.getActiveSessions(OTHER_PDB));
        assertEquals("EXPIRED & LOCKED", query(conn, "SELECT ACCOUNT_STATUS FROM DBA_USERS WHERE USERNAME = 'CHM'"));
        assertEquals("USERS", mgmtjdbc.getDefaultTablespace("CHM", OTHER_PDB));
        assertEquals("SYSAUX", mgmtjdbc.getDefaultTablespace("CHM", PDB));
    }

    @Test
    void userChangesRefuseMissingSchemasBadNamesAndQuotesInPasswords() throws Exception
    {
        assertEquals("1140", assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.createNewSchema("NOBODY", "CHM", "SYSAUX", PDB)).getErrorCode());
        // The password goes inside double quotes in the DDL, so a quote in it fails with 1101.
        assertEquals("1101", assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.resetRepos("PCMRADMIN", "pass\"word", "SYSAUX", PDB)).getErrorCode());
        // A user name with a semicolon and spaces is refused with 1006.
        assertEquals("1006", assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.alterUserInfo(Arrays.asList(new MgmtCredentials("CHM; DROP USER PCMRADMIN"))))
                     .getErrorCode());
    }

    @Test
    void listsAndSwitchesContainers() throws Exception
    {
        // PDB$SEED is listed along with the two PDBs from mgmtdb.pdbs.
        assertEquals(new TreeSet<>(Arrays.asList("PDB$SEED", PDB, OTHER_PDB)), new TreeSet<>(mgmtjdbc.getPdbNames()));
        assertEquals(PDB, mgmtjdbc.getPdbName());
        // The answer is null, not an empty string, while every PDB is open.
        assertNull(mgmtjdbc.getPDBsNotOpen());
        assertTrue(mgmtjdbc.isMgmtdbInCDBMode());
        // Only a session switched into the PDB counts: 0 from the root, 1 after the switch.
        assertEquals(0, mgmtjdbc.getActiveSessions(OTHER_PDB));
        mgmtjdbc.alterContainer(OTHER_PDB);
        assertEquals(1, mgmtjdbc.getActiveSessions(OTHER_PDB));
        // Switching to a PDB that does not exist fails with 1101.
        assertEquals("1101", assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.alterContainer("GIMR_NONE")).getErrorCode());
    }

    @Test
    void newPdbNamesSkipSequenceValuesInUseAndTheSizeIsThatOfTheDataStored() throws Exception
    {
        Fixture.settings(dir.resolve("again"));
        // This database is an H2 file under the temporary directory, and its PDBs use sequence
        // values 10, 1 and 2.
        System.setProperty("mgmtdb.pdbs", PDB + ",GIMR_CLUREP_1,GIMR_DSCREP_2");
        System.setProperty("mgmtdb.url", "jdbc:h2:file:" + dir.resolve("mgmtdb"));
        Mgmtjdbc fresh = new Mgmtjdbc();
        Fixture.seed(fresh, ADMIN_PASSWORD);
        // With 1 and 2 in use, the first name takes 3 and the next call takes 4; true gives a
        // DSCREP name, false a CLUREP one.
        assertEquals("GIMR_DSCREP_3", fresh.getPDBNameFromSeq(true));
        assertEquals("GIMR_CLUREP_4", fresh.getPDBNameFromSeq(false));
        // The size comes back as a numeric string, above zero once the seed data is stored.
        assertTrue(Double.parseDouble(fresh.getGIMRSize()) > 0);
        fresh.disconnect();
    }

    @Test
    void restrictedSessionKillsTheOtherSessionsOfThePdbAndUpgradeModeReopensIt() throws Exception
    {
        // This CHM session in the other PDB shows that restriction stays within the PDB it is
        // enabled for; the second unlock leaves the SYSDBA session in PDB.
        Connection otherChm = connectToPdb(OTHER_PDB, MgmtUser.CHM_USER, unlockDefaultUsers(OTHER_PDB));
        String password = unlockDefaultUsers(PDB);
        List<Connection> chmSessions = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            chmSessions.add(connectToPdb(PDB, MgmtUser.CHM_USER, password));
        }
        // Ten CHM sessions plus the SYSDBA session in PDB give an active-session count of 2.
        assertEquals(2, mgmtjdbc.getActiveSessions(PDB));

        mgmtjdbc.enableRestrictedSession(PDB);
        String restricted = "SELECT RESTRICTED FROM V$PDBS WHERE NAME = ?";
        assertEquals("YES", query(conn, restricted, PDB));
        // Only the SYSDBA session remains, and each CHM connection fails on its next query.
        assertEquals(1, mgmtjdbc.getActiveSessions(PDB));
        for (Connection chm : chmSessions)
        {
            assertThrows(SQLException.class, () -> query(chm, "SELECT 1 FROM DUAL"));
        }
        // The other PDB keeps its CHM session, which still answers queries.
        assertEquals(1, mgmtjdbc.getActiveSessions(OTHER_PDB));
        assertEquals("1", query(otherChm, "SELECT 1 FROM DUAL"));
        mgmtjdbc.disableRestrictedSession();
        assertEquals("NO", query(conn, restricted, PDB));

        // the PDB registry refuses writes while it is read only
        assertThrows(SQLException.class, () -> mgmtjdbc.setRegistryTableUpdateMode(true));
        // initMigration succeeds right after the failed update; afterwards mode false makes
        // inserts fail with 1101 and mode true lets them through.
        mgmtjdbc.initMigration("18.0.0.0.0");
        mgmtjdbc.setRegistryTableUpdateMode(false);
        assertEquals("1101", assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.insertVersionMigrateRecord("-", "-", VERSION, VERSION, 0, "Y", "-")).getErrorCode());
        mgmtjdbc.setRegistryTableUpdateMode(true);
        mgmtjdbc.insertVersionMigrateRecord("-", "-", VERSION, VERSION, 0, "Y", "-");

        mgmtjdbc.alterContainer(MgmtCommonConstants.ROOT_CONTAINER);
        // From the root, true reopens both PDBs in MIGRATE mode; from a PDB, false below affects
        // only that PDB.
        mgmtjdbc.enableUpgradeSession(true);
        assertEquals(PDB + ", " + OTHER_PDB, mgmtjdbc.getPDBsNotOpen());
        assertEquals("MIGRATE", query(conn, "SELECT OPEN_MODE FROM V$PDBS WHERE NAME = ?", OTHER_PDB));
        // Disabling from the root opens them again, so none is listed.
        mgmtjdbc.disableUpgradeSession(true);
        assertNull(mgmtjdbc.getPDBsNotOpen());

        mgmtjdbc.alterContainer(PDB);
        mgmtjdbc.enableUpgradeSession(false);
        assertEquals(PDB, mgmtjdbc.getPDBsNotOpen());
    }

    @Test
    void pdbUpgradeRegistryKeepsTheVersionsAndFlagsAsWritten() throws Exception
    {
        mgmtjdbc.alterContainer(PDB);
        assertFalse(mgmtjdbc.migrateRegistryExists());
        mgmtjdbc.initMigration("18.0.0.0.0");
        assertTrue(mgmtjdbc.migrateRegistryExists());
        mgmtjdbc.alterContainer(OTHER_PDB);
        // Each PDB has its own registry: initMigration in PDB created none in OTHER_PDB.
        assertFalse(mgmtjdbc.migrateRegistryExists());
        mgmtjdbc.initMigration(VERSION);
        assertEquals(VERSION, mgmtjdbc.getVersionInfo(OTHER_PDB).get("current_version"));
        // getVersionInfo reads the named PDB's registry, even while the session is in OTHER_PDB.
        Map<String, String> info = mgmtjdbc.getVersionInfo(PDB);
        // A fresh registry has to_version "-", current and next version equal to the initial one,
        // and is marked completed.
        assertEquals("-", info.get("to_version"));
        assertEquals("18.0.0.0.0", info.get("current_version"));
        assertEquals("18.0.0.0.0", info.get("next_version"));
        assertEquals("Y", info.get("is_completed"));

        // Starts an unfinished migration in mode U; the second argument becomes from_version.
        mgmtjdbc.initMigrateRecord("18.0.0.0.0", "12.2.0.1.0", "U");
        info = mgmtjdbc.getVersionInfo(PDB);
        assertEquals("12.2.0.1.0", info.get("from_version"));
        assertEquals("N", info.get("is_completed"));
        assertEquals("U", info.get("operation_mode"));
        // The downgrade of the open migration runs back from 18.0.0.0.0 to 12.2.0.1.0.
        Map<String, String> downgrade = mgmtjdbc.getDwgVersion(PDB, "N", "0");
        assertEquals("18.0.0.0.0", downgrade.get("from_version"));
        assertEquals("12.2.0.1.0", downgrade.get("to_version"));

        // updateMigrateRecord completes the migration, after which no downgrade is pending.
        mgmtjdbc.updateMigrateRecord();
        assertEquals("Y", mgmtjdbc.getVersionInfo(PDB).get("is_completed"));
        assertTrue(mgmtjdbc.getDwgVersion(PDB, "N", "0").isEmpty());
    }

    @Test
    void cdbUpgradeRegistryOrsStatusBitsAndResetsThemOnInitialState() throws Exception
    {
        assertFalse(mgmtjdbc.cdbRegistryExists());
        mgmtjdbc.initCDBRegistry(VERSION);
        assertTrue(mgmtjdbc.cdbRegistryExists());
        assertEquals(VERSION, mgmtjdbc.getCDBVersionInfo().get("current_version"));

        String status = "SELECT STATUS FROM GIMR_CDB_REGISTRY_UPGRADE";
        // Status updates OR their bits into STATUS: 1, 4, then 1 again give 1|4|1 = 5, and the
        // repeat adds nothing; INITIAL_STATE, value 0, clears every bit.
        mgmtjdbc.updateCDBMigrateRecord(1);
        mgmtjdbc.updateCDBMigrateRecord(4);
        mgmtjdbc.updateCDBMigrateRecord(1);
        assertEquals("5", query(conn, status));
        mgmtjdbc.updateCDBMigrateRecord(MgmtuaConstants.MigrateStatus.INITIAL_STATE);
        assertEquals("0", query(conn, status));

        // The three-string form sets to, from and mode and leaves the migration unfinished; the
        // one-string form sets MESSAGE.
        mgmtjdbc.updateCDBMigrateRecord("21.0.0.0.0", VERSION, "U");
        mgmtjdbc.updateCDBMigrateRecord("upgrading");
        Map<String, String> info = mgmtjdbc.getCDBVersionInfo();
        assertEquals("21.0.0.0.0", info.get("to_version"));
        assertEquals(VERSION, info.get("from_version"));
        assertEquals("N", info.get("is_completed"));
        assertEquals("upgrading", query(conn, "SELECT MESSAGE FROM GIMR_CDB_REGISTRY_UPGRADE"));
        mgmtjdbc.updateCDBMigrateRecord(2);
        // The no-argument update completes the migration and resets STATUS to 0, clearing the 2
        // set just before.
        mgmtjdbc.updateCDBMigrateRecord();
        assertEquals("Y", mgmtjdbc.getCDBVersionInfo().get("is_completed"));
        assertEquals("0", query(conn, status));
        // A second initCDBRegistry still leaves a single row.
        mgmtjdbc.initCDBRegistry("21.0.0.0.0");
        assertEquals("1", query(conn, "SELECT COUNT(*) FROM GIMR_CDB_REGISTRY_UPGRADE"));
    }

    @Test
    void clusterPropertiesAreKeptAsSet() throws Exception
    {
        assertTrue(mgmtjdbc.cluRepPropsViewExists());
        mgmtjdbc.insertCluRepPropsRecord(OTHER_PDB, OTHER_CLUSTER, OTHER_GUID, VERSION);
        // The lookup by cluster name ignores case: CLU-B finds clu-b's PDB.
        assertEquals(OTHER_PDB, mgmtjdbc.getPDBNameForCluster("CLU-B"));
        mgmtjdbc.updateClusterVersion(OTHER_PDB, "21.0.0.0.0");
        assertEquals("21.0.0.0.0", mgmtjdbc.getVersionForCluster(OTHER_CLUSTER));

        mgmtjdbc.markClusterDeployed(OTHER_GUID);
        // Marking the cluster deployed twice still reads YES below.
        mgmtjdbc.markClusterDeployed(OTHER_GUID);
        mgmtjdbc.setClusterClassProp(OTHER_GUID, ClusterClassification.MEMBER_CLUSTER);
        Map<ClusterProperties, String> props = mgmtjdbc.getCluRepPropsMap(true).get("CLU-B");
        assertEquals("YES", props.get(ClusterProperties.DEPLOYED));
        assertEquals("NO", props.get(ClusterProperties.MARKED_FOR_DELETION));
        assertEquals("MEMBER_CLUSTER", props.get(ClusterProperties.CLUSTER_CLASSIFICATION));
        assertEquals("READ WRITE", props.get(ClusterProperties.OPEN_MODE));
        assertEquals(OTHER_GUID, props.get(ClusterProperties.CLUSTER_GUID));
        // The flags are also kept in a single PROPERTIES number, which is 9 after these calls.
        assertEquals("9", query(conn, "SELECT PROPERTIES FROM PCMRADMIN.GIMR_CLUSTERPROPS_TBL_INT"));

        mgmtjdbc.markClusterDeleted(OTHER_GUID);
        // Once marked for deletion, the map read with false shows YES for deletion and no open
        // mode.
        props = mgmtjdbc.getCluRepPropsMap(false).get("CLU-B");
        assertEquals("YES", props.get(ClusterProperties.MARKED_FOR_DELETION));
        assertNull(props.get(ClusterProperties.OPEN_MODE));

        // Deleting the row removes the cluster from the lookups and leaves the map empty.
        mgmtjdbc.deleteCluRepPropsRecord(OTHER_PDB);
        assertNull(mgmtjdbc.getPDBNameForCluster(OTHER_CLUSTER));
        assertTrue(mgmtjdbc.getCluRepPropsMap(true).isEmpty());
    }

    @Test
    void gimrParametersAreInsertedThenUpdatedAndReadWithinTheirBounds() throws Exception
    {
        // Without a stored row, reading the scale factor fails with 1101.
        assertEquals("1101", assertThrows(MgmtDBException.class, mgmtjdbc::getResourceScaleFactor).getErrorCode());
        mgmtjdbc.insertOrUpdateGimrParams("DEFAULT_RESOURCE_SCALE_FACTOR", "0.5", "NUMBER", true);
        assertEquals(0.5, mgmtjdbc.getResourceScaleFactor());
        // The resize unit reads as 5 without a row, and a stored 0 also reads as 5.
        assertEquals(5, mgmtjdbc.getPDBResizeUnit());
        mgmtjdbc.insertOrUpdateGimrParams("DEFAULT_RESIZE_PDB_UNIT", "3", "NUMBER", true);
        assertEquals(3, mgmtjdbc.getPDBResizeUnit());
        mgmtjdbc.insertOrUpdateGimrParams("DEFAULT_RESIZE_PDB_UNIT", "0", "NUMBER", true);
        assertEquals(5, mgmtjdbc.getPDBResizeUnit());
        mgmtjdbc.insertOrUpdateGimrParams("DEFAULT_RESOURCE_SCALE_FACTOR", "0.1", "NUMBER", true);
        // Both 0.1 and a TEXT value read back as 0.8, while the TEXT row itself is still stored.
        assertEquals(0.8, mgmtjdbc.getResourceScaleFactor());
        mgmtjdbc.insertOrUpdateGimrParams("DEFAULT_RESOURCE_SCALE_FACTOR", "many", "TEXT", true);
        assertEquals(0.8, mgmtjdbc.getResourceScaleFactor());
        assertEquals("1", query(conn, "SELECT COUNT(*) FROM GIMR_GLOBAL_PARAMS_TBL WHERE PARAM_TYPE = 'TEXT'"));

        mgmtjdbc.alterContainer(PDB);
        // With false the parameter goes to the current PDB's table, and a second write of the same
        // name updates it to 96.
        mgmtjdbc.insertOrUpdateGimrParams("RETENTION", "72", "NUMBER", false);
        mgmtjdbc.insertOrUpdateGimrParams("RETENTION", "96", "NUMBER", false);
        assertEquals("96", query(conn, "SELECT PARAM_VALUE FROM GIMR_PDB_PARAMS_TBL WHERE PARAM_NAME = 'RETENTION'"));
    }

    @Test
    void freeSpaceComesFromAsmElseTheFileSystemDefaultAndParametersGoToTheSpfile() throws Exception
    {
        // With no ASM rows the file system default applies.
        assertEquals(40960, mgmtjdbc.getFreeDiskSpace(serverCluster(), otherCluster()));
        Fixture.execute(conn, "INSERT INTO V$ASM_CLIENT VALUES (1)");
        Fixture.execute(conn, "INSERT INTO V$ASM_DISKGROUP VALUES (1, 2048)");
        Fixture.execute(conn, "INSERT INTO V$ASM_DISKGROUP VALUES (2, 4096)");
        // Once an ASM client and disk groups exist, the value comes from the disk group rows: 2048
        // here, not 4096.
        assertEquals(2048, mgmtjdbc.getFreeDiskSpace(serverCluster(), otherCluster()));

        // An instance parameter that was never set fails with 1195.
        assertEquals("1195", assertThrows(MgmtDBException.class,
            () -> mgmtjdbc.getParamValue(MgmtGIMRInstanceResizeParams.SGA_TARGET)).getErrorCode());
        mgmtjdbc.changeParamValue(MgmtGIMRInstanceResizeParams.SGA_TARGET, 3221225472L);
        mgmtjdbc.changeParamValue(MgmtGIMRInstanceResizeParams.CPU_COUNT, 4);
        // Values read back with the types the enum declares: Long for SGA_TARGET, Integer for
        // CPU_COUNT.
        assertEquals(3221225472L, mgmtjdbc.getParamValue(MgmtGIMRInstanceResizeParams.SGA_TARGET));
        assertEquals(4, mgmtjdbc.getParamValue(MgmtGIMRInstanceResizeParams.CPU_COUNT));
    }
}
