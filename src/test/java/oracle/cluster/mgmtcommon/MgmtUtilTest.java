/*
 * Checks MgmtUtil against the cluster facts that Fixture.settings puts into system properties
 * before each test, and checks the messages of MgmtDBException. Most tests change a property and
 * assert that the lookup follows it, or clear the property and assert the error code the lookup
 * throws. Tests that need another cluster's data seed the management database and insert that
 * cluster's properties row first. Tests that redirect System.out or the root logger's handlers
 * restore them in finally blocks, so later tests see the originals.
 */
package oracle.cluster.mgmtcommon;

import static oracle.cluster.mgmtcommon.Fixture.CLUSTER;
import static oracle.cluster.mgmtcommon.Fixture.GUID;
import static oracle.cluster.mgmtcommon.Fixture.OTHER_CLUSTER;
import static oracle.cluster.mgmtcommon.Fixture.OTHER_GUID;
import static oracle.cluster.mgmtcommon.Fixture.OTHER_PDB;
import static oracle.cluster.mgmtcommon.Fixture.VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.cluster.common.ClusterClassification;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 10 to 16: the cluster facts, the MGMTDB resource, names, tracing, messages, users and
 * helpers through MgmtUtil and MgmtDBException.
 */
class MgmtUtilTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void settings() throws Exception
    {
        Fixture.settings(dir);
    }

    /**
     * Asserts that the call throws MgmtDBException with exactly this error code, which is how
     * failing lookups are told apart.
     */
    private static void assertKey(String key, Executable call)
    {
        assertEquals(key, assertThrows(MgmtDBException.class, call).getErrorCode());
    }

    /** Seeds the management database and registers the other cluster's PDB in it. */
    private static void registerOtherCluster() throws Exception
    {
        // Disconnecting closes the seeding session, so later lookups open their own;
        // DB_CLOSE_DELAY keeps the in-memory database alive after it closes.
        Mgmtjdbc mgmtjdbc = new Mgmtjdbc();
        Fixture.seed(mgmtjdbc, "Initial1");
        mgmtjdbc.insertCluRepPropsRecord(OTHER_PDB, OTHER_CLUSTER, OTHER_GUID, VERSION);
        mgmtjdbc.disconnect();
    }

    @Test
    void clusterFactsComeFromTheClusterSettings() throws Exception
    {
        assertEquals(dir.resolve("home").toString(), MgmtUtil.getCrsHome());
        assertEquals(dir.resolve("base").toString(), MgmtUtil.getCrsHomeOracleBase());
        assertEquals("node1", MgmtUtil.getLocalNodeName());
        assertEquals("node1", MgmtUtil.getMgmtDBNodeName());
        assertTrue(MgmtUtil.isMgmtdbOnCurrentNode(MgmtUtil.getCrsHome()));
        assertEquals(CLUSTER, MgmtUtil.getClusterName());
        // The GUID lookup ignores case: CLU-A finds clu-a.
        assertEquals(GUID, MgmtUtil.getClusterGUID("CLU-A"));
        assertTrue(MgmtUtil.isServerCluster());
        assertFalse(MgmtUtil.isApplicationCluster());
        assertEquals(ClusterClassification.DOMAIN_CLUSTER, MgmtUtil.getCurrentClusterClassification());

        // Changes are not undone within the test, so each later assertion sees every earlier
        // change as well.
        System.setProperty("crs.mgmtdb.node", "node2");
        assertFalse(MgmtUtil.isMgmtdbOnCurrentNode(MgmtUtil.getCrsHome()));
        System.setProperty("crs.cluster.class", "MEMBER_CLUSTER");
        assertFalse(MgmtUtil.isServerCluster());
        System.setProperty("crs.cluster.type", "application");
        assertTrue(MgmtUtil.isApplicationCluster());
    }

    @Test
    void eachMissingClusterFactGivesTheKeyOfItsLookup() throws Exception
    {
        // Facts are cleared one by one and never restored, so each assertion runs with all earlier
        // facts missing too; the codes expected hold for that combination.
        System.clearProperty("crs.cluster.type");
        assertKey("1135", MgmtUtil::isApplicationCluster);
        System.clearProperty("crs.mgmtdb.node");
        assertKey("1008", MgmtUtil::getMgmtDBNodeName);
        assertKey("1008", () -> MgmtUtil.isMgmtdbOnCurrentNode("home"));
        System.clearProperty("crs.cluster.class");
        assertKey("1197", MgmtUtil::isServerCluster);
        // The classification lookup fails with 1008, the code of the MGMTDB node lookups, not with
        // isServerCluster's 1197.
        assertKey("1008", MgmtUtil::getCurrentClusterClassification);
        System.clearProperty("crs.oracle.base");
        assertKey("1109", MgmtUtil::getCrsHomeOracleBase);
        System.clearProperty("crs.cluster.name");
        assertKey("1121", MgmtUtil::getClusterName);
        System.clearProperty("crs.home");
        assertKey("1108", MgmtUtil::getCrsHome);
    }

    @Test
    void anotherClustersGuidAndVersionComeFromTheManagementDatabase() throws Exception
    {
        registerOtherCluster();
        assertEquals(OTHER_GUID, MgmtUtil.getClusterGUID(OTHER_CLUSTER));
        // An unknown cluster gives null for both GUID and version, not an error.
        assertNull(MgmtUtil.getClusterGUID("clu-x"));
        assertEquals(VERSION, MgmtUtil.getClusterVersion(OTHER_CLUSTER).toString());
        assertNull(MgmtUtil.getClusterVersion("clu-x"));
        MgmtServerCluster server = MgmtUtil.getServerCluster();
        assertEquals(CLUSTER, server.getClusterName());
        assertEquals(GUID, server.getClusterGUID());
        // The version lookups leave no session behind: only this one is open.
        Mgmtjdbc mgmtjdbc = new Mgmtjdbc();
        assertEquals("1", Fixture.query(mgmtjdbc.connect(), "SELECT COUNT(*) FROM V$SESSION"));
        mgmtjdbc.disconnect();
    }

    @Test
    void aClientClusterLearnsItsServerClusterFromItsCredentials() throws Exception
    {
        Path credentials = dir.resolve("clscred.properties");
        // The file describes only the server cluster; these lookups need no client entries.
        Files.write(credentials, Arrays.asList("server.cluster.name=dsc-1", "server.cluster.guid=" + OTHER_GUID,
                                               "server.cluster.version=21.0.0.0.0"));
        System.setProperty("mgmt.clscred.file", credentials.toString());
        // As a member cluster the local cluster is not the server, so getServerCluster answers
        // with the file's name and GUID, not the local settings.
        System.setProperty("crs.cluster.class", "MEMBER_CLUSTER");
        MgmtServerCluster server = MgmtUtil.getServerCluster();
        assertEquals("dsc-1", server.getClusterName());
        assertEquals(OTHER_GUID, server.getClusterGUID());
        // The server cluster's version is read from the file's server.cluster.version entry.
        assertEquals("21.0.0.0.0", MgmtUtil.getClusterVersion("dsc-1").toString());

        System.setProperty("mgmt.clscred.file", dir.resolve("none").toString());
        // A missing file gives 1005, the code MgmtClsCred uses for an unreadable file or an absent
        // entry.
        assertKey("1005", MgmtUtil::getServerCluster);
    }

    @Test
    void theMgmtdbResourceStateFollowsTheClusterSettings() throws Exception
    {
        assertTrue(MgmtUtil.isMgmtdbRunning());
        assertEquals("-MGMTDB", MgmtUtil.getInstanceName());
        // configured counts as enabled and installed, but not as running; installed counts as
        // neither configured nor enabled.
        System.setProperty("crs.mgmtdb.state", "configured");
        assertFalse(MgmtUtil.isMgmtdbRunning());
        assertTrue(MgmtUtil.isMgmtdbConfigured());
        assertTrue(MgmtUtil.isMgmtdbEnabled());
        assertTrue(MgmtUtil.isMgmtdbInstalled());
        System.setProperty("crs.mgmtdb.state", "installed");
        assertFalse(MgmtUtil.isMgmtdbConfigured());
        assertFalse(MgmtUtil.isMgmtdbEnabled());
        // With the resource present, setting the default PDB service names makes the server
        // cluster's PDB name readable.
        MgmtUtil.setDefaultPDBServiceNames("GIMR_DSCREP_10", "gimr_dscrep_10");
        assertEquals("GIMR_DSCREP_10", MgmtUtil.getServerClusterPdbName());
    }

    @Test
    void aMissingMgmtdbResourceAnswersFalseOrTheKeyTheCodeNames() throws Exception
    {
        System.clearProperty("crs.mgmtdb.state");
        // With no resource state every state query answers false, while the lookups that need the
        // resource throw.
        assertFalse(MgmtUtil.isMgmtdbRunning());
        assertFalse(MgmtUtil.isMgmtdbConfigured());
        assertFalse(MgmtUtil.isMgmtdbInstalled());
        assertFalse(MgmtUtil.isMgmtdbEnabled());
        assertKey("1106", MgmtUtil::getInstanceName);
        assertKey("1106", () -> MgmtUtil.setDefaultPDBServiceNames("GIMR_DSCREP_10", "gimr_dscrep_10"));
        // Here the server cluster's PDB name fails with 1005, not with the resource's 1106.
        assertKey("1005", MgmtUtil::getServerClusterPdbName);
    }

    @Test
    void clusterNamesFollowTheNamingRules() throws Exception
    {
        // Fifteen characters pass and sixteen fail; letters, digits and hyphens pass, while an
        // underscore, a leading digit, an empty string or null fail.
        assertTrue(MgmtUtil.isValidClusterName("rac-01"));
        assertTrue(MgmtUtil.isValidClusterName("abcdefghijklmno"));
        for (String invalid : Arrays.asList(null, "", "abcdefghijklmnop", "rac_01", "1rac"))
        {
            assertFalse(MgmtUtil.isValidClusterName(invalid), String.valueOf(invalid));
        }
        // Hyphens become underscores for the PDB form (my-clu-1 gives my_clu_1), and the reverse
        // turns RAC_01 into RAC-01.
        assertEquals("my_clu_1", MgmtUtil.getTransformedClusterName("my-clu-1"));
        assertEquals("RAC-01", MgmtUtil.getClientClusterNameforPDB("RAC_01"));
    }

    @Test
    void aClustersPdbNameComesFromThePropertiesViewElseIsDerived() throws Exception
    {
        // With no database seeded the name is derived: rac-01 gives RAC_01.
        assertEquals("RAC_01", MgmtUtil.getPdbNameForCluster(null, null, "rac-01"));

        registerOtherCluster();
        // A registered cluster's PDB name comes from its row, here GIMR_CLUREP_11, which the name
        // clu-b alone would not give.
        assertEquals(OTHER_PDB, MgmtUtil.getPdbNameForCluster(null, null, OTHER_CLUSTER));
        // Names without a row are still derived once the view exists.
        assertEquals("RAC_01", MgmtUtil.getPdbNameForCluster(null, null, "rac-01"));
    }

    @Test
    void tracingAndJavaLoggingGoToTheTraceFile() throws Exception
    {
        String base = dir.resolve("new-base").toString();
        Path traceFile = Paths.get(MgmtDBModule.getLogDir(base), "mgmtca.trc");
        // configureTracing creates the trace file in the log directory under a base that did not
        // exist yet; the file can be read by owner and group but written only by the owner.
        assertTrue(MgmtUtil.configureTracing(base));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(traceFile)));

        Logger root = Logger.getLogger("");
        // The root logger's handlers are saved so the finally block can remove and close whatever
        // configureLogHandler added, releasing the trace file, and then restore the originals.
        Handler[] handlers = root.getHandlers();
        try
        {
            MgmtUtil.configureLogHandler(base);
            Logger.getLogger("oracle.cluster.test").info("routed to the handler");
        }
        finally
        {
            for (Handler handler : root.getHandlers())
            {
                root.removeHandler(handler);
                handler.close();
            }
            Arrays.stream(handlers).forEach(root::addHandler);
        }
        String trace = new String(Files.readAllBytes(traceFile));
        assertTrue(trace.contains("Tracing configured for mgmtca"));
        assertTrue(trace.contains("log handler setup done"));
        // Java logging records end up in the same trace file as the tracing messages.
        assertTrue(trace.contains("routed to the handler"));

        System.clearProperty("crs.cluster.name");
        // Without the cluster name, tracing fails with 1108, not with getClusterName's 1121.
        assertKey("1108", () -> MgmtUtil.configureTracing(base));
    }

    @Test
    void messagesCarryTheTextOfTheirKeyWithItsArguments() throws Exception
    {
        MgmtDBException e = new MgmtDBException("1005", "listener down");
        // A message reads MGTCA-, the key, a colon and the key's text, with the detail added after
        // a second colon.
        assertEquals("MGTCA-1005: Failed to connect to the management database: listener down", e.getMessage());
        assertEquals(e.getMessage(), e.getLocalizedMessage(Locale.ROOT));
        assertEquals("1005", e.getErrorCode());
        MgmtDBException withCause = new MgmtDBException("1140", new IllegalStateException("cause"));
        assertEquals("MGTCA-1140: The source schema does not exist in the management database.",
                     withCause.getLocalizedMessage(Locale.ROOT));
        assertEquals("cause", withCause.getCause().getMessage());
        // Without a key there is neither an error code nor a localized message.
        MgmtDBException keyless = new MgmtDBException(new IllegalStateException("cause"));
        assertNull(keyless.getErrorCode());
        assertNull(keyless.getLocalizedMessage(Locale.ROOT));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the printed lines can be compared; the finally
        // block restores it even when printing throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            MgmtUtil.printMessageString("1121");
            // The argument follows the key's text after a colon.
            MgmtUtil.printMessageString("1173", new Object[] {"no repository"});
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals(Arrays.asList("MGTCA-1121: Failed to retrieve the cluster name.",
                                   "MGTCA-1173: Failed to load the cluster health service models: no repository"),
                     Arrays.asList(printed.toString().split(System.lineSeparator())));
    }

    @Test
    void defaultUserListsHoldEachUserWithANewPasswordOfItsOwn()
    {
        List<MgmtCredentials> users = new ArrayList<>();
        // The default list holds all six users in this order, each with its own generated
        // password.
        MgmtUtil.addDefaultUserstoList(users);
        assertEquals(Arrays.asList("PCMRADMIN", "CHM", "CHA", "CALOG", "QOS", "PCMRPATCH"),
                     users.stream().map(MgmtCredentials::getUserName).collect(Collectors.toList()));
        // Six distinct strings show that no two users share a password.
        assertEquals(6, users.stream().map(user -> new String(user.getPass())).collect(Collectors.toSet()).size());
        for (MgmtCredentials user : users)
        {
            // A leading letter, then letters or digits; MgmtCredentials generates 16 characters,
            // within the eight or more the pattern allows.
            assertTrue(new String(user.getPass()).matches("[A-Za-z][A-Za-z0-9]{7,}"));
        }
        List<MgmtCredentials> clientUsers = new ArrayList<>();
        MgmtUtil.addDefaultClientClusterUserstoList(clientUsers);
        // Client clusters get the same users, without PCMRADMIN.
        assertEquals(Arrays.asList("CHM", "CHA", "CALOG", "QOS", "PCMRPATCH"),
                     clientUsers.stream().map(MgmtCredentials::getUserName).collect(Collectors.toList()));
    }

    @Test
    void platformAndHelpers() throws Exception
    {
        assertEquals(System.getProperty("os.name"), MgmtUtil.getOS());
        // Expects a platform other than Windows.
        assertFalse(MgmtUtil.isWindows());
        assertEquals(System.getProperty("user.name"), MgmtUtil.getOSUserName());
        // The wrap file sits in the log directory under the CRS home's base, in
        // base/cfgtoollogs/mgmtca/temp.xml.
        assertEquals(String.join(File.separator, dir.resolve("base").toString(), "cfgtoollogs", "mgmtca", "temp.xml"),
                     MgmtUtil.getTempWrapFileLocation());
    }
}
