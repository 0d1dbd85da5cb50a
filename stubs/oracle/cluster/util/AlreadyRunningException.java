/* Stand-in for the cluster software's AlreadyRunningException (a cluster resource that runs already), which cannot be had here. */
package oracle.cluster.util;

public class AlreadyRunningException extends Exception
{
    public AlreadyRunningException(String message)
    {
        super(message);
    }
}
