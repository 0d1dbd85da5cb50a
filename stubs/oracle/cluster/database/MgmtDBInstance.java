/*
 * Stand-in for the cluster software's MGMTDB instance, which cannot be had here: the system
 * property crs.mgmtdb.state is installed, configured or running, each implying the ones before
 * it; crs.mgmtdb.instance is the instance name, which is also the service the connect
 * descriptor names.
 */
package oracle.cluster.database;

import java.util.Arrays;
import java.util.List;

public class MgmtDBInstance
{
    private static final List<String> STATES = Arrays.asList("installed", "configured", "running");

    MgmtDBInstance()
    {
    }

    public boolean isInstalled()
    {
        return reached("installed");
    }

    public boolean isConfigured()
    {
        return reached("configured");
    }

    public boolean isRunning()
    {
        return reached("running");
    }

    public String getUserAssignedName()
    {
        return System.getProperty("crs.mgmtdb.instance");
    }

    public String getTNSConnectString(String addressList)
    {
        return "(DESCRIPTION=" + addressList + "(CONNECT_DATA=(SERVICE_NAME=" + getUserAssignedName() + ")))";
    }

    private static boolean reached(String state)
    {
        return STATES.indexOf(System.getProperty("crs.mgmtdb.state")) >= STATES.indexOf(state);
    }
}
