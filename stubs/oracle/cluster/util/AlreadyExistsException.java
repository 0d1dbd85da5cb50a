/* Stand-in for the cluster software's AlreadyExistsException (a cluster resource that exists already), which cannot be had here. */
package oracle.cluster.util;

public class AlreadyExistsException extends Exception
{
    public AlreadyExistsException(String message)
    {
        super(message);
    }
}
