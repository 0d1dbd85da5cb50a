/* Stand-in for the cluster software's ClusterUtilException (a failure of the cluster identity utilities), which cannot be had here. */
package oracle.ops.mgmt.has;

public class ClusterUtilException extends Exception
{
    public ClusterUtilException(String message)
    {
        super(message);
    }
}
