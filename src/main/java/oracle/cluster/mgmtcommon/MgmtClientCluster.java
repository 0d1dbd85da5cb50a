package oracle.cluster.mgmtcommon;

import oracle.ops.mgmt.cluster.Version;

/**
 * A client cluster: a cluster whose repository is a PDB in the management database of a server cluster.
 */
public class MgmtClientCluster
{
    private final String m_clusterName;
    private final String m_clusterGUID;
    private final Version m_version;

    public MgmtClientCluster(String clusterName, String clusterGUID, Version version)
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
