/*
 * Seeds a management database end to end and registers the local cluster in it. It loads settings
 * into system properties, sets up tracing, runs the root seed scripts as SYSDBA, switches into the
 * PDB for the PDB seed script, then records the cluster's properties and marks it deployed. Every
 * step uses the one session that connect opens, so the scripts and the container switch must run
 * in this order, before disconnect.
 */
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.cluster.mgmtcommon.ClusterVersion;
import oracle.cluster.mgmtcommon.MgmtCommonConstants;
import oracle.cluster.mgmtcommon.MgmtCredentials;
import oracle.cluster.mgmtcommon.MgmtUtil;
import oracle.cluster.mgmtcommon.Mgmtjdbc;

/**
 * Seeds the management database of a cluster and registers the cluster's PDB, through the
 * library and the stand-ins that stubs/example.properties sets up.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        try (Reader reader = new FileReader("stubs/example.properties"))
        {
            settings.load(reader);
        }
        // MgmtUtil reads the cluster facts from system properties, so every loaded entry is copied
        // there before the first lookup.
        settings.forEach((name, value) -> System.setProperty((String) name, (String) value));

        MgmtUtil.configureTracing(MgmtUtil.getCrsHomeOracleBase());
        String clusterName = MgmtUtil.getClusterName();
        System.out.println("Cluster " + clusterName + ", " + MgmtUtil.getCurrentClusterClassification()
                           + ", MGMTDB running: " + MgmtUtil.isMgmtdbRunning());

        Mgmtjdbc mgmtjdbc = new Mgmtjdbc();
        Connection conn = mgmtjdbc.connect();
        String home = MgmtUtil.getCrsHome();
        String sqlDir = home + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH;
        // The root seed script takes PCMRADMIN's generated password as its only argument; the
        // password lives only in this list.
        List<String> adminPassword = List.of(new String(new MgmtCredentials("PCMRADMIN").getPass()));
        mgmtjdbc.runSql(conn, new File(home + MgmtCommonConstants.CATSEEDROOT_FILE_LOCATION), sqlDir, adminPassword);
        // These two scripts also run in the root, with no arguments, before the session leaves it.
        for (String script : List.of(MgmtCommonConstants.PDB_NEWSEQ_SCRIPT, MgmtCommonConstants.CATROOTUPGRADE_REGISTRY))
        {
            mgmtjdbc.runSql(conn, new File(home + script), sqlDir, Collections.emptyList());
        }
        String pdbName = mgmtjdbc.getPdbName();
        // Switches the session into the PDB so that the PDB seed script that follows runs there
        // and not in the root.
        mgmtjdbc.alterContainer(pdbName);
        mgmtjdbc.runSql(conn, new File(home + MgmtCommonConstants.CATSEEDPDB_FILE_LOCATION), sqlDir, Collections.emptyList());

        String clusterGUID = MgmtUtil.getClusterGUID(clusterName);
        // The cluster's row carries the PDB name found above, so getPdbNameForCluster can report
        // it below.
        mgmtjdbc.insertCluRepPropsRecord(pdbName, clusterName, clusterGUID, new ClusterVersion().toString());
        mgmtjdbc.markClusterDeployed(clusterGUID);
        System.out.println("PDB of " + clusterName + ": "
                           + MgmtUtil.getPdbNameForCluster(MgmtUtil.getServerCluster(), null, clusterName));
        System.out.println("Cluster properties: " + mgmtjdbc.getCluRepPropsMap(MgmtUtil.isServerCluster()));
        mgmtjdbc.disconnect();
    }
}
