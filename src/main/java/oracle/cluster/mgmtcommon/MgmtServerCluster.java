package oracle.cluster.mgmtcommon;

import oracle.ops.mgmt.cluster.Version;

/**
 * The server cluster: the cluster whose management database holds the repositories.
 */
public class MgmtServerCluster extends MgmtCluster
{
    public MgmtServerCluster(String clusterName, String clusterGUID, Version version)
    {
        super(clusterName, clusterGUID, version);
    }
}
