package oracle.cluster.mgmtcommon;

import oracle.ops.mgmt.cluster.Version;

/**
 * The server cluster: the cluster whose management database holds the repositories.
 */
public class MgmtServerCluster
{
    private final String m_clusterName;
    private final String m_clusterGUID;
    private final Version m_version;

    public MgmtServerCluster(String clusterName, String clusterGUID, Version version)
    {
        m_clusterName = clusterName;
        m_clusterGUID = clusterGUID;
        m_version = version;
    }

    public String getClusterName()
    {
        return m_clusterName;
    }

    public String getClusterGUID()
    {
        return m_clusterGUID;
    }
}
