/* Stand-in for the cluster software's ClusterInfoException (a failure to read the cluster's nodes), which cannot be had here. */
package oracle.ops.mgmt.cluster;

public class ClusterInfoException extends Exception
{
    public ClusterInfoException(String message)
    {
        super(message);
    }
}
