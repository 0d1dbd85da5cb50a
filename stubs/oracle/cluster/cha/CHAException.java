/* Stand-in for the cluster software's CHAException (a failure of the cluster health service resource), which cannot be had here. */
package oracle.cluster.cha;

public class CHAException extends oracle.cluster.common.SoftwareModuleException
{
    public CHAException(String message)
    {
        super(message);
    }
}
