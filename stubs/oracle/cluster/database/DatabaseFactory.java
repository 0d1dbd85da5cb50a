/*
 * Stand-in for the cluster software's database resources, which cannot be had here: the MGMTDB
 * resource exists while the system property crs.mgmtdb.state is set.
 */
package oracle.cluster.database;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class DatabaseFactory
{
    private static final DatabaseFactory s_instance = new DatabaseFactory();

    public static DatabaseFactory getInstance() throws SoftwareModuleException
    {
        return s_instance;
    }

    public MgmtDatabase getMgmtDatabase() throws NotExistsException, SoftwareModuleException
    {
        if (System.getProperty("crs.mgmtdb.state") == null)
        {
            throw new NotExistsException("Resource ora.mgmtdb does not exist");
        }
        return new MgmtDatabase();
    }

    /**
     * @return the default PDB that MgmtDatabase.setPDBNames stored in the resource
     */
    public String getPDBName() throws NotExistsException, SoftwareModuleException
    {
        getMgmtDatabase();
        return System.getProperty(MgmtDatabase.PDB_NAME);
    }
}
