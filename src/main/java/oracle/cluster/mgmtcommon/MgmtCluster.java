package oracle.cluster.mgmtcommon;

import oracle.ops.mgmt.cluster.Version;

/**
 * A cluster that the management database serves: its name, GUID and software version.
 */
public abstract class MgmtCluster
{
    private final String m_clusterName;
    private final String m_clusterGUID;
    private final Version m_version;

    protected MgmtCluster(String clusterName, String clusterGUID, Version version)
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
