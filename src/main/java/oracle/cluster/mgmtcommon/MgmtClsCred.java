package oracle.cluster.mgmtcommon;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import oracle.ops.mgmt.nls.MessageBundleList.FacilityList;

/**
 * The credentials that a client cluster holds for the management database of its server cluster.
 * They are read from the properties file that the system property mgmt.clscred.file names:
 * server.cluster.name, server.cluster.guid and server.cluster.version describe the server
 * cluster; &lt;client&gt;.scan.name, &lt;client&gt;.scan.port, &lt;client&gt;.service.name and
 * &lt;client&gt;.&lt;database user&gt;.password the way each client cluster reaches it.
 */
public class MgmtClsCred
{
    private static final String CREDENTIALS_FILE_PROPERTY = "mgmt.clscred.file";

    public static String getPassword(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster,
                                     MgmtUser user) throws MgmtDBException
    {
        return getEntry(clientCluster.getClusterName() + "." + user.getDatabaseUsername() + ".password");
    }

    public static String getServerClusterName() throws MgmtDBException
    {
        return getEntry("server.cluster.name");
    }

    public static String getServerClusterGUIDFromDom() throws MgmtDBException
    {
        return getEntry("server.cluster.guid");
    }

    public static String getServerClusterVersionFromDom() throws MgmtDBException
    {
        return getEntry("server.cluster.version");
    }

    public static String getScanName(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster)
        throws MgmtDBException
    {
        return getEntry(clientCluster.getClusterName() + ".scan.name");
    }

    public static String getScanPort(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster)
        throws MgmtDBException
    {
        return getEntry(clientCluster.getClusterName() + ".scan.port");
    }

    public static String getServiceName(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster)
        throws MgmtDBException
    {
        return getEntry(clientCluster.getClusterName() + ".service.name");
    }

    /**
     * Reads one entry of the credentials file. A missing file or entry is error 1005.
     */
    private static String getEntry(String key) throws MgmtDBException
    {
        String file = System.getProperty(CREDENTIALS_FILE_PROPERTY);
        Properties credentials = new Properties();
        try (Reader reader = new FileReader(String.valueOf(file)))
        {
            credentials.load(reader);
        }
        catch (IOException ioe)
        {
            throw new MgmtDBException("1005", ioe.getLocalizedMessage(), FacilityList.Mgtca);
        }
        String value = credentials.getProperty(key);
        if (value == null)
        {
            throw new MgmtDBException("1005", "no entry " + key + " in " + file, FacilityList.Mgtca);
        }
        return value;
    }
}
