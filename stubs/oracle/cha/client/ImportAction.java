/*
 * Stand-in for the cluster health service's model import, which cannot be had here: the models
 * go to the repository in the management database, so they load only while the MGMTDB runs by
 * the cluster settings (crs.mgmtdb.state); once loaded, the system property cha.models.loaded is
 * true.
 */
package oracle.cha.client;

public class ImportAction
{
    public static void installGoldModels() throws Exception
    {
        if (!"running".equals(System.getProperty("crs.mgmtdb.state")))
        {
            throw new Exception("the management database is not running");
        }
        System.setProperty("cha.models.loaded", "true");
    }
}
