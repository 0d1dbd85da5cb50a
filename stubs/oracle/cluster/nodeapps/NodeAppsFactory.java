/*
 * Stand-in for the cluster software's node applications, which cannot be had here: the MGMTLSNR
 * listener exists while the system property crs.mgmtlsnr.address gives its TNS address list.
 */
package oracle.cluster.nodeapps;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.impl.crs.ResourceLiterals;
import oracle.cluster.util.NotExistsException;

public class NodeAppsFactory
{
    private static final NodeAppsFactory s_instance = new NodeAppsFactory();

    public static NodeAppsFactory getInstance() throws SoftwareModuleException
    {
        return s_instance;
    }

    public Listener getListener(String name) throws NotExistsException, SoftwareModuleException
    {
        String addressList = System.getProperty("crs.mgmtlsnr.address");
        if (!ResourceLiterals.MGMTLSNR.toString().equals(name) || addressList == null)
        {
            throw new NotExistsException("Listener " + name + " does not exist");
        }
        return new Listener(addressList);
    }
}
