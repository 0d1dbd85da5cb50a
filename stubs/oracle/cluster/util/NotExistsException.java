/* Stand-in for the cluster software's NotExistsException (a cluster resource that does not exist), which cannot be had here. */
package oracle.cluster.util;

public class NotExistsException extends Exception
{
    public NotExistsException(String message)
    {
        super(message);
    }
}
