/*
 * Stand-in for the cluster software's ClusterInfo, which cannot be had here: the local node is
 * the system property crs.local.node, else this machine's host name.
 */
package oracle.ops.mgmt.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ClusterInfo
{
    public ClusterInfo(String crsHome)
    {
    }

    public String getLocalNodeName() throws ClusterInfoException
    {
        try
        {
            String node = System.getProperty("crs.local.node");
            return (node != null) ? node : InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            throw new ClusterInfoException(e.getMessage());
        }
    }
}
