package oracle.cluster.mgmtcommon;

import oracle.ops.mgmt.cluster.Version;

/**
 * The software version of a cluster as the management database records it.
 */
public class ClusterVersion extends Version
{
    /**
     * The version of the cluster software installed here.
     */
    public ClusterVersion()
    {
        super();
    }

    private ClusterVersion(String version)
    {
        super(version);
    }

    /**
     * @param version a dotted version, for example "19.0.0.0.0"
     * @return the version that the string names, or null when it names none ("" or null)
     */
    public static ClusterVersion getClusterVersion(String version)
    {
        if (version == null || version.isEmpty())
        {
            return null;
        }
        return new ClusterVersion(version);
    }
}
