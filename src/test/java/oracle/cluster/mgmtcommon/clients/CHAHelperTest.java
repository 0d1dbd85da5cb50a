/*
 * Tests CHAHelper.configureCHA against stubbed cluster settings kept in system properties. On a
 * flex cluster with a running management database, it loads the models and leaves the CHA resource
 * started, and a second call still succeeds. An application cluster skips the work, and a
 * non-running database or an absent crs.home fails with distinct error codes.
 */
package oracle.cluster.mgmtcommon.clients;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.cluster.cha.CHAFactory;
import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.util.AlreadyRunningException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Configuring the cluster health service (CHA) through CHAHelper.
 */
class CHAHelperTest
{
    @BeforeEach
    void settings()
    {
        // The model import stub only ever sets this flag, so clearing it keeps an earlier test's
        // value from reaching the null check at the application-cluster step.
        System.clearProperty("cha.models.loaded");
        System.setProperty("crs.home", System.getProperty("java.io.tmpdir"));
        System.setProperty("crs.version", "19.0.0.0.0");
        System.setProperty("crs.cluster.type", "flex");
        System.setProperty("crs.mgmtdb.state", "running");
    }

    @Test
    void configureCHALoadsTheModelsCreatesAndStartsCHAAndCanRunAgain() throws Exception
    {
        CHAHelper.configureCHA();
        assertEquals("true", System.getProperty("cha.models.loaded"));
        // The stubbed CHA resource is static for the JVM, so this start failing proves
        // configureCHA already started it.
        assertThrows(AlreadyRunningException.class, () -> CHAFactory.getInstance().getCHA().start());
        // The rerun must tolerate a resource that already exists and runs.
        assertDoesNotThrow(CHAHelper::configureCHA);
    }

    @Test
    void configureCHAIsSkippedOnAnApplicationClusterAndFailsWith1173WithoutModelsAnd1175WithoutTheHome()
    {
        System.setProperty("crs.cluster.type", "application");
        assertDoesNotThrow(CHAHelper::configureCHA);
        assertNull(System.getProperty("cha.models.loaded"));

        System.setProperty("crs.cluster.type", "flex");
        // The model import stub loads only when the state is exactly running, so configured makes
        // it throw, and its message is appended after the 1173 prefix.
        System.setProperty("crs.mgmtdb.state", "configured");
        MgmtDBException e = assertThrows(MgmtDBException.class, CHAHelper::configureCHA);
        assertEquals("1173", e.getErrorCode());
        assertEquals("MGTCA-1173: Failed to load the cluster health service models: "
                     + "the management database is not running", e.getMessage());

        // The database is restored to running, so the missing home alone accounts for 1175.
        System.setProperty("crs.mgmtdb.state", "running");
        System.clearProperty("crs.home");
        assertEquals("1175", assertThrows(MgmtDBException.class, CHAHelper::configureCHA).getErrorCode());
    }
}
