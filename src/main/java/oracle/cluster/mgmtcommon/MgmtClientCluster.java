package oracle.cluster.mgmtcommon;

import oracle.ops.mgmt.cluster.Version;

/**
 * A client cluster: a cluster whose repository is a PDB in the management database of a server cluster.
 */
public class MgmtClientCluster extends MgmtCluster
{
    public MgmtClientCluster(String clusterName, String clusterGUID, Version version)
    {
        super(clusterName, clusterGUID, version);
    }
}
