/*
 * Stand-in for the cluster software's MGMTDB resource, which cannot be had here: its attributes
 * are system properties; the default PDB and service names are stored as crs.mgmtdb.pdb and
 * crs.mgmtdb.service.
 */
package oracle.cluster.database;

public class MgmtDatabase
{
    static final String PDB_NAME = "crs.mgmtdb.pdb";
    static final String SERVICE_NAME = "crs.mgmtdb.service";

    MgmtDatabase()
    {
    }

    public MgmtDBInstance getDBInstance()
    {
        return new MgmtDBInstance();
    }

    public boolean isConfigured()
    {
        return getDBInstance().isConfigured();
    }

    public void setPDBNames(String pdbName, String serviceName)
    {
        System.setProperty(PDB_NAME, pdbName);
        System.setProperty(SERVICE_NAME, serviceName);
    }
}
