package oracle.cluster.mgmtcommon;

import java.util.Map;

/**
 * The clusters whose repositories the management database holds, each with its PDB and
 * properties, as the cluster properties view lists them.
 */
public class MgmtPdbToCluMap
{
    /**
     * The properties of a cluster. The names are the column labels of the cluster properties query.
     */
    public enum ClusterProperties
    {
        PDB_NAME,
        CLUSTER_NAME,
        CLUSTER_GUID,
        CLUSTER_VERSION,
        DEPLOYED,
        MARKED_FOR_DELETION,
        OPEN_MODE,
        RESTRICTED,
        CLUSTER_CLASSIFICATION,
        ACTIVE_SESSIONS
    }

    // keyed by the upper-cased cluster name
    private final Map<String, Map<ClusterProperties, String>> m_pdbMap;

    /**
     * Loads the map from the management database: directly on a server cluster, through the
     * server cluster as PCMRADMIN on a client cluster.
     * @throws MgmtDBException
     */
    public MgmtPdbToCluMap() throws MgmtDBException
    {
        Mgmtjdbc mgmtjdbc = new Mgmtjdbc();
        boolean isServerCluster = MgmtUtil.isServerCluster();
        try
        {
            if (isServerCluster)
            {
                mgmtjdbc.connect();
            }
            else
            {
                MgmtServerCluster serverCluster = MgmtUtil.getServerCluster();
                String clusterName = MgmtUtil.getClusterName();
                MgmtClientCluster clientCluster = new MgmtClientCluster(clusterName,
                        MgmtUtil.getClusterGUID(clusterName), new ClusterVersion());
                String password =
                    MgmtClsCred.getPassword(serverCluster, clientCluster, MgmtUser.PCMRADMIN_USER);
                mgmtjdbc.connect(serverCluster, clientCluster, MgmtUser.PCMRADMIN_USER, password);
            }
            m_pdbMap = mgmtjdbc.getCluRepPropsMap(isServerCluster);
        }
        finally
        {
            mgmtjdbc.disconnect();
        }
    }

    /**
     * @param clusterName the name of a cluster, in any case
     * @return the cluster's GUID, or null when the map does not hold the cluster
     */
    public String getClusterGUID(String clusterName)
    {
        Map<ClusterProperties, String> record = m_pdbMap.get(clusterName.toUpperCase());
        return (record == null) ? null : record.get(ClusterProperties.CLUSTER_GUID);
    }
}
