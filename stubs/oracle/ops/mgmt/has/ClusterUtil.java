/*
 * Stand-in for the cluster software's cluster utilities, which cannot be had here: the cluster
 * name is the system property crs.cluster.name; a GUID is newly generated.
 */
package oracle.ops.mgmt.has;

import java.util.UUID;

public class ClusterUtil
{
    public String getClusterName() throws ClusterUtilException
    {
        String clusterName = System.getProperty("crs.cluster.name");
        if (clusterName == null)
        {
            throw new ClusterUtilException("crs.cluster.name is not set");
        }
        return clusterName;
    }

    public String generateClusterGUID() throws ClusterUtilException
    {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
