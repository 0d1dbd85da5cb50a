/* Stand-in for the cluster software's SRVMContextException (a failure to set up the cluster tools' context), which cannot be had here. */
package oracle.cluster.util;

public class SRVMContextException extends Exception
{
    public SRVMContextException(String message)
    {
        super(message);
    }
}
