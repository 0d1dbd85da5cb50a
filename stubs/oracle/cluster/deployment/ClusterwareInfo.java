/*
 * Stand-in for the cluster software's configuration, which cannot be had here: each fact is a
 * system property (crs.mgmtdb.node, crs.oracle.base, crs.cluster.class, crs.cluster.name,
 * crs.cluster.guid, crs.cluster.type), and a fact whose property is absent is an InstallException.
 */
package oracle.cluster.deployment;

import oracle.cluster.common.ClusterClassification;
import oracle.cluster.install.InstallException;
import oracle.ops.mgmt.cluster.Version;

public class ClusterwareInfo
{
    public String getMgmtDBNodeName() throws InstallException
    {
        return setting("crs.mgmtdb.node");
    }

    public String getCRSHomeOracleBase(Version version) throws InstallException
    {
        return setting("crs.oracle.base");
    }

    public ClusterClassification getClusterClassification() throws InstallException
    {
        return ClusterClassification.valueOf(setting("crs.cluster.class"));
    }

    public String getClusterName(String crsHome) throws InstallException
    {
        return setting("crs.cluster.name");
    }

    public String getClusterGUID() throws InstallException
    {
        return setting("crs.cluster.guid");
    }

    public String getClusterType() throws InstallException
    {
        return setting("crs.cluster.type");
    }

    private static String setting(String name) throws InstallException
    {
        String value = System.getProperty(name);
        if (value == null)
        {
            throw new InstallException(name + " is not set");
        }
        return value;
    }
}
