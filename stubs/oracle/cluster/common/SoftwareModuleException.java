/* Stand-in for the cluster software's SoftwareModuleException (a failure of a cluster resource module), which cannot be had here. */
package oracle.cluster.common;

public class SoftwareModuleException extends Exception
{
    public SoftwareModuleException(String message)
    {
        super(message);
    }
}
