/* Stand-in for the cluster software's UtilException (a failure of the cluster home utilities), which cannot be had here. */
package oracle.ops.mgmt.has;

public class UtilException extends Exception
{
    public UtilException(String message)
    {
        super(message);
    }
}
