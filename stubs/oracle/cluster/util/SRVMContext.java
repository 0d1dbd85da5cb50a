/*
 * Stand-in for the cluster tools' context, which cannot be had here: there is no native layer
 * to set up, so init has nothing to do.
 */
package oracle.cluster.util;

public class SRVMContext
{
    private static final SRVMContext s_instance = new SRVMContext();

    public static SRVMContext getInstance() throws SRVMContextException
    {
        return s_instance;
    }

    public void init(boolean isTracingEnabled) throws SRVMContextException
    {
    }
}
