/*
 * Stand-in for the cluster software's cluster health service (CHA) resources, which cannot be
 * had here: the CHA resource, once created, lives for the JVM's life.
 */
package oracle.cluster.cha;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.AlreadyExistsException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;

public class CHAFactory
{
    private static final CHAFactory s_instance = new CHAFactory();
    private static CHA s_cha = null;

    public static CHAFactory getInstance() throws SoftwareModuleException
    {
        return s_instance;
    }

    public synchronized CHA createCHA(Version version, boolean isForce)
        throws AlreadyExistsException, CHAException
    {
        if (s_cha != null)
        {
            throw new AlreadyExistsException("Resource ora.chad already exists");
        }
        s_cha = new CHA();
        return s_cha;
    }

    public synchronized CHA getCHA() throws NotExistsException, CHAException
    {
        if (s_cha == null)
        {
            throw new NotExistsException("Resource ora.chad does not exist");
        }
        return s_cha;
    }
}
