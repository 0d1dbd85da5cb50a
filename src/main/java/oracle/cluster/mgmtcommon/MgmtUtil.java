package oracle.cluster.mgmtcommon;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.cluster.common.ClusterClassification;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.MgmtDBInstance;
import oracle.cluster.database.MgmtDatabase;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.util.NotExistsException;
import oracle.cluster.util.SRVMContext;
import oracle.cluster.util.SRVMContextException;
import oracle.ops.mgmt.cluster.ClusterInfo;
import oracle.ops.mgmt.cluster.ClusterInfoException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.has.UtilException;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.nls.MessageBundleList;
import oracle.ops.mgmt.trace.Trace;

/**
 * Utility methods to this package.
 *
 */
public class MgmtUtil
{
    /**
     * logger used for handling the exceptions internally
     */
    private final static Logger s_logger = Logger.getLogger(MgmtUtil.class.getName());

    /**
     * file containing the post mgmtca input details
     */
    private static final String TEMPWRAPFILE = "temp.xml";

    /**
     * directory containing the generated files
     */
    private static final String MGMTCADIR = "mgmtca";

    /**
     * Trace file name for mgmtca
     */
    private static final String MGMTCA_TRC_FILE = "mgmtca.trc";

    /**
     * Cluster type of an application cluster
     */
    private static final Object APPLICATION_CLUSTER_TYPE = "application";

    /**
     * Hyphen constant string
     */
    private static final CharSequence HYPHEN = "-";

    /**
     * Underscore constant string
     */
    private static final CharSequence UNDERSCORE = "_";

    /**
     * Permissions mode for mgmtca log files
     */
    private static String MGMTCA_TRC_LOG_LEVEL_PERM = "0640";
    /**
     * Matches a whole name that contains at least one listed character, including underscore, dot
     * and whitespace. Hyphen is not listed, so it stays allowed. Because valid names hold no
     * underscore, the hyphen-to-underscore mapping in getTransformedClusterName can be undone by
     * getClientClusterNameforPDB, apart from letter case.
     */
    private static final String CLUSTER_NAME_INVALID_CHARS_REGEX =
        ".*[_!@%\\^&\\*\\(\\)\\+=\\\\|`~\\[{\\]};:'\\\",<>/\\?\\$#\\.\\s]+.*";
    private static final Integer CLUSTER_NAME_MAX_SIZE = 15;

    /**
     * Name of the handler class that is configured for logging information for
     * this Toolkit.
     */
    private static final String CHA_LOG_HANDLER_CLASS_NAME =
                     "oracle.cha.util.CHALogHandler";
    
    /**
     * Name of the newInstance method of the log handler class.
     */
    private static final String CHA_LOG_HANDLER_NEWINSTANCE_METHOD_NAME =
                     "newInstance";

    /**
     * Byte unit prefixes as read from the database
     */
    private static final String DATABASE_READABLE_BYTE_PREFIX = "KMGPTE";

    /**
     * Byte unit suffix
     */
    private static final String BYTE_PREFIX = "B";
    
    /**
     * System property which holds the operating system name
     */
    private static final String OS_NAME = "os.name";

    /**
     * Windows operating system name
     */
    private static final String OS_WINDOWS = "Windows";

    /**
     * Operating system name
     */
    private static String m_OS = null;
    
    /**
     * Just returns the Operating System name.
     * @return Operating System name
     */
    public static String getOS(){        
        // Read once and cached, so later changes to os.name are not seen.
        if (m_OS == null){
            m_OS = System.getProperty(OS_NAME);
        }           
        return m_OS;
    }
    
    /**
     * Returns true if the operating system is Windows based,
     * false otherwise.
     * @return true if on Windows, false otherwise
     */    
    public static boolean isWindows(){
        // True for any os.name beginning with "Windows"; the match is case-sensitive.
        return getOS().startsWith(OS_WINDOWS);
    }

    /**
     * Checks if MGMTDB is on Current Node
     * @param crsHome Clusterware Oracle Home
     * @return true if MGMTDB is on Current Node, otherwise, false.
     * @throws MgmtDBException
     */
    public static boolean isMgmtdbOnCurrentNode(String crsHome)
        throws MgmtDBException
    {
        String mgmtdbNode = null;
        String local_node = null;

        try
        {
            mgmtdbNode = new ClusterwareInfo().getMgmtDBNodeName();
            local_node = getLocalNodeName();
        }
        catch (InstallException ie)
        {
            Trace.out(15,
                      "Exception thrown while checking for MGMTDB node name");
            throw new MgmtDBException("1008",
                                      ie,
                                      MessageBundleList.FacilityList.Mgtca);
        }

        // A missing node name on either side is answered false rather than raised. Only an
        // InstallException becomes error 1008; a MgmtDBException from getLocalNodeName propagates
        // unchanged.
        if (local_node == null || mgmtdbNode == null)
            return false;

        Trace.out(8,
                  "Management DB is running on " + mgmtdbNode +
                  ". Local node is " + local_node);
        // Exact, case-sensitive comparison of node names.
        if (local_node.equals(mgmtdbNode))
            return true;
        else
            return false;

    }

    /**
     * Returns crs home
     * @return String crs_home
     * @throws MgmtDBException
     */
    public static String getCrsHome() throws MgmtDBException
    {
        String crsHome = "";

        try
        {
            crsHome = new Util().getCRSHome();
        }
        catch (UtilException ue)
        {
            throw new MgmtDBException("1108", ue,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return crsHome;
    }

    /**
     * Gets Oracle Base for CRS Home
     * @return String Oracle Base
     */
    public static String getCrsHomeOracleBase() throws MgmtDBException
    {
        String oracleBaseLocation = "";

        try
        {
            oracleBaseLocation =
                    new ClusterwareInfo().getCRSHomeOracleBase(new Version());
        }
        catch (InstallException ie)
        {
            throw new MgmtDBException("1109",
                                      ie,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return oracleBaseLocation;

    }

    /**
     * Returns hostname of local node
     * @return String hostname of local node
     */
    public static String getLocalNodeName() throws MgmtDBException
    {
        String local_node = null;

        try
        {
            // Built from getCrsHome, whose failure surfaces as 1108 before the cluster lookup
            // runs.
            ClusterInfo clusterInfo = new ClusterInfo(MgmtUtil.getCrsHome());
            local_node = clusterInfo.getLocalNodeName();
        }
        catch (ClusterInfoException e)
        {
            Trace.out(15,
                      "Exception thrown while checking for MGMTDB node name");
            throw new MgmtDBException("1008",
                                      e, MessageBundleList.FacilityList.Mgtca);

        }

        return local_node;
    }


    /**
     * Enable Tracing
     * @param oracleBaseLocation
     * @return boolean Tracing configured
     * @throws MgmtDBException
     */
    public static boolean configureTracing(String oracleBaseLocation) throws MgmtDBException{
        boolean ret = false;
        String trace_file =
            MgmtDBModule.getLogDir(oracleBaseLocation) + MgmtDBModule.getTraceFileName();
        // The log directory is created before Trace.configure so the trace file can be opened
        // there. If the directory already exists, nothing is created.
        File mgmtDir = new File(MgmtDBModule.getLogDir(oracleBaseLocation));
        if(!mgmtDir.exists()) mgmtDir.mkdirs();
        Trace.traceEnabled(true);
        // Octal file mode 0640: owner read and write, group read, others nothing.
        Trace.setTraceFilePerm(MGMTCA_TRC_LOG_LEVEL_PERM);
        Trace.setTraceLevel(8);  // default trace level
        // Enabling tracing on JNI calls and other native-level tracing
        Trace.JNITraceEnabled(true);
        Trace.nativeCRSTraceEnabled(true);
        Trace.nativeCSSTraceEnabled(true);
        Trace.nativeTraceEnabled(true);
        // The value returned to the caller comes from this call alone. The context and
        // native-library setup below either succeed or throw 1108.
        ret = Trace.configure(false, false, true, true, trace_file, true, true);
        try
        {
            SRVMContext srvmCtx = SRVMContext.getInstance();
            srvmCtx.init(true);
            ClusterUtil util = new ClusterUtil();
            // to initialize the class and load the native library
            util.getClusterName();
        }
        catch (SRVMContextException se)
        {
            throw new MgmtDBException("1108", se,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (ClusterUtilException ce)
        {
            throw new MgmtDBException("1108", ce,
                                      MessageBundleList.FacilityList.Mgtca);

        }

        Trace.out(8,
                  "Tracing configured for " + MgmtDBModule.getDirName());
        return ret;
    }

    /**
     * Enable logging
     * @param oracleBaseLocation
     * @return boolean Logging configured
     * @throws MgmtDBException
     */
    public static boolean configureLogHandler(String oracleBaseLocation) throws MgmtDBException{
        try
        {
            String trace_file =
                MgmtDBModule.getLogDir(oracleBaseLocation) + MgmtDBModule.getTraceFileName();
            Logger rootLogger = Logger.getLogger("");
            // Returns null when the handler class or its factory cannot be used. addHandler then
            // throws NullPointerException, which the catch below traces.
            Handler logHandler = getCHALogHandler(trace_file);
            Handler[] handlers  = rootLogger.getHandlers();
            // Every existing root handler is removed so that root-level records go only to the CHA
            // handler.
            for (Handler handler:handlers) {
                rootLogger.removeHandler(handler);
            }
            rootLogger.addHandler(logHandler);
            rootLogger.setLevel(Level.INFO); 
            logHandler.setLevel(Level.INFO);
            rootLogger.info("MgmtUtil.configureTracing: log handler setup done");
        } catch (Exception e) {
            Trace.out(15,
                      "java logger not configured for " + MgmtDBModule.getDirName());
        }
        
        // Reached after a failure too. The method always returns true, so its result does not show
        // whether the handler was installed.
        Trace.out(8, "Logging configured for " + MgmtDBModule.getDirName());
        return true;
    }
    
    /**
     * Create CHA log handler
     * @param trace_file
     * @return log handler else null
     */
    public static Handler getCHALogHandler(String trace_file){
        try
        {
            //Get a Class object for the log handler class.
            Class<? extends Handler> logHandlerClass = (Class<? extends Handler>)Class.forName(CHA_LOG_HANDLER_CLASS_NAME);
            Method m = logHandlerClass.getMethod(CHA_LOG_HANDLER_NEWINSTANCE_METHOD_NAME,
                                                    String.class,
                                                    boolean.class);
            // newInstance is static, so the receiver is null. The boolean argument is passed
            // boxed, as invoke requires.
            return (Handler)m.invoke(null,trace_file,Boolean.FALSE);
        }
        catch(IllegalAccessException iae)
        {
            Trace.out(15,"CHA logger not configured");
        }
        catch(IllegalArgumentException iae)
        {
            Trace.out(15,"CHA logger not configured");
        }
        catch(InvocationTargetException ite)
        {
            Trace.out(15,"CHA logger not configured");
        }
        catch(ClassNotFoundException cnfe)
        {
            Trace.out(15,"CHA logger not configured");
        }
        catch(NoSuchMethodException nsme)
        {
            Trace.out(15,"CHA logger not configured");
        }
        catch(SecurityException se)
        {
            Trace.out(15,"CHA logger not configured");
        }
        
        // Every reflective failure ends here, so callers must be ready for null.
        return null;
    }

    /**
     * Returns true if Management DB is running
     * @return boolean
     * @throws MgmtDBException
     */
    public static boolean isMgmtdbRunning() throws MgmtDBException
    {
        try
        {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            MgmtDatabase mgmtDB = dbFact.getMgmtDatabase();
            MgmtDBInstance mgmtDBInst = mgmtDB.getDBInstance();
            if (mgmtDBInst.isRunning())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (SoftwareModuleException sme)
        {
            Trace.out(8,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      sme,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (NotExistsException nee)
        {
            // A missing ora.mgmtdb resource is treated as not running instead of as an error.
            // Other lookup failures raise 1106.
            Trace.out(8, "Resource ora.mgmtdb does not exist");
            return false;
        }
    }

    /**
     * Returns true if Mgmtdb is configured
     * @return boolean
     * @throws MgmtDBException
     */
    public static boolean isMgmtdbConfigured() throws MgmtDBException
    {
        try
        {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            MgmtDatabase mgmtDB = dbFact.getMgmtDatabase();
            // Asks the database resource whether it is configured, whereas isMgmtdbEnabled asks
            // the instance.
            if (mgmtDB.isConfigured())
            {
                return true;
            }
            else
            {
                Trace.out(8, "MGMTDB not configured");
                return false;
            }
        }
        catch (SoftwareModuleException sme)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      sme);
        }
        catch (NotExistsException nee)
        {
            Trace.out(8, "Resource Mgmtdb does not exist");
            return false;
        }
    }

    /**
     * Returns true if Management DB is installed
     * @return boolean
     * @throws MgmtDBException
     */
    public static boolean isMgmtdbInstalled() throws MgmtDBException
    {
        try
        {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            MgmtDatabase mgmtDB = dbFact.getMgmtDatabase();
            MgmtDBInstance mgmtDBInst = mgmtDB.getDBInstance();
            if (mgmtDBInst.isInstalled())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (SoftwareModuleException sme)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      sme,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (NotExistsException nee)
        {
            // A missing resource counts as not installed. Despite the message, nothing exits here.
            Trace.out(8,
                      "Exiting mgmtca as the resource Mgmtdb does not exist");
            return false;
        }
    }

    /**
     * Sets default PDB and Service names in resource
     * @return boolean
     * @throws MgmtDBException
     */
    public static boolean setDefaultPDBServiceNames(String pdbName,
                                                  String serviceName) throws MgmtDBException
    {
        try
        {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            MgmtDatabase mgmtDB = dbFact.getMgmtDatabase();
            // A missing resource is an error here, unlike in the status checks, because the names
            // cannot be stored without it. The method returns true whenever it does not throw.
            if (mgmtDB == null)
            {
                throw new MgmtDBException("1106",
                                          MessageBundleList.FacilityList.Mgtca);
            }
            mgmtDB.setPDBNames(pdbName, serviceName);
        }
        catch (SoftwareModuleException sme)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      sme,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (NotExistsException nee)
        {
            Trace.out(8, "Resource Mgmtdb does not exist");
            throw new MgmtDBException("1106",
                                      nee,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return true;
    }

    /**
     * Returns true if this is a Server Cluster 
     * @return boolean
     * @throws MgmtDBException
     */
    public static boolean isServerCluster() throws MgmtDBException
    {
        String clusterName = getClusterName();
        return isServerCluster(clusterName);
    }
    
    /**
     * Returns true if this is a Server Cluster with given cluster name
     * @param clusterName cluster name
     * @return boolean
     * @throws MgmtDBException
     */
    static boolean isServerCluster(String clusterName) throws MgmtDBException
    {
        ClusterwareInfo clInfo;
        try
        {
            clInfo = 
                new ClusterwareInfo();
            ClusterClassification cluClass = clInfo.getClusterClassification();
            Trace.out(8, cluClass.name());
            // Standalone and domain clusters count as server clusters; every other classification
            // does not.
            if (cluClass == ClusterClassification.STANDALONE_CLUSTER || cluClass == ClusterClassification.DOMAIN_CLUSTER)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (InstallException e)
        {
            throw new MgmtDBException("1197",
                                      e,
                                      MessageBundleList.FacilityList.Mgtca);
        }
    }
    
    /**
     * Retrieve the pdb name for the cluster
     * @param serverCluster The management control plane
     * @param clientCluster The management data plane
     * @return String the pdb name of the pdb for the clientCluster
     * @throws MgmtDBException if the pdb name cannot be found
     */
    public static String getPdbNameForCluster(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster,
                                              String clusterName) throws MgmtDBException
    {
        Mgmtjdbc mgmtjdbc = new Mgmtjdbc();
        try
        {
            // On a server cluster the local management database is reached directly. On a client
            // cluster the connection goes through the server cluster as PCMRADMIN, whose password
            // must be fetched first.
            if (isServerCluster())
            {
                mgmtjdbc.connect();
            }
            else
            {
                String password =
                    MgmtClsCred.getPassword(serverCluster, clientCluster, MgmtUser.PCMRADMIN_USER);
                mgmtjdbc.connect(serverCluster, clientCluster, MgmtUser.PCMRADMIN_USER, password);
            }
            if (mgmtjdbc.cluRepPropsViewExists())
            {
                // Try to find the pdb name in the cluster properties view
                String pdbName = mgmtjdbc.getPDBNameForCluster(clusterName);
                if (pdbName != null && !pdbName.equals(""))
                    return pdbName;
            }
        }
        finally
        {
            // Runs on every path, including the early return of a name found in the view and any
            // exception from connect or the password lookup.
            mgmtjdbc.disconnect();
        }
        // Reached when the properties view is absent or has no entry for the cluster, so the name
        // is derived instead. Example: "rac-01" gives "RAC_01".
        return getTransformedClusterName(clusterName).toUpperCase();
    }
    
    /**
     * Transforms the cluster name based on limitation of pdb naming
     * @param clusterName
     * @return String Transformed cluster name
     * @throws MgmtDBException
     */
    public static String getTransformedClusterName(String clusterName) throws MgmtDBException
    {
        // Every hyphen becomes an underscore and case is kept. Example: "my-clu-1" gives
        // "my_clu_1".
        return clusterName.replace(HYPHEN, UNDERSCORE);
    }
    
    /**
     * Returns the PDB Name for the Server Cluster
     * @return pdb name
     * @throws MgmtDBException
     */
    public static String getServerClusterPdbName() throws MgmtDBException
    {
        String pdbName = "";
        try
        {
            DatabaseFactory dbFact;
            dbFact = DatabaseFactory.getInstance();
            pdbName = dbFact.getPDBName();
        }
        catch (SoftwareModuleException e)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      e,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (NotExistsException e)
        {
            Trace.out(15,
                      "An error occurred as the resource Mgmtdb does not exist");
            // Unlike the other lookups, a missing resource raises 1005 and carries only the
            // message text, not the exception.
            throw new MgmtDBException("1005",
                                      e.getLocalizedMessage(),
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return pdbName;
    }

    /**
     * Returns the Cluster Name
     * @return cluster name
     * @throws MgmtDBException
     */
    public static String getClusterName() throws MgmtDBException
    {
        String clusterName = "";
        String crsHome = "";
        ClusterwareInfo clusterInfo = null;

        try
        {
            crsHome = getCrsHome();
            clusterInfo =
                    new ClusterwareInfo();
            clusterName = clusterInfo.getClusterName(crsHome);
        }
        catch (InstallException ie)
        {
            throw new MgmtDBException("1121",
                                      ie,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return clusterName;
    }

    /**
     * Retrieves the GUID for the cluster.
     * @param clustername
     * @return String The cluster GUID
     */
    public static String getClusterGUID(String clustername) throws MgmtDBException
    {
        // Stays empty when a lookup below throws, since those errors are only traced. A lookup
        // that returns null yields null, so callers must handle both "" and null.
        String clusterGUID = "";
        Trace.out(8, "Retrieving GUID for cluster "+ clustername);
        try
        {
            // Case-insensitive match against the local cluster name. The local cluster's GUID
            // comes from clusterware; any other cluster's comes from the PDB-to-cluster map.
            if (MgmtUtil.getClusterName().equalsIgnoreCase(clustername))
            {
                ClusterwareInfo cInfo =
                        new ClusterwareInfo();
                clusterGUID = cInfo.getClusterGUID();
            }
            else {
                MgmtPdbToCluMap map = new MgmtPdbToCluMap();
                clusterGUID = map.getClusterGUID(clustername);
            }

            if (clusterGUID != null)
                Trace.out(8,
                          "Retrieved GUID for cluster " + clusterGUID);
            else
                Trace.out(8, "Could not retrieve GUID");
        }
        catch (MgmtDBException me)
        {
            Trace.out(15,
                      "Error in retrieving cluster GUID" + me.getMessage());
        }
        catch (InstallException e)
        {
            Trace.out(15,
                      "Error in retrieving cluster GUID" + e.getMessage());
        }
        return clusterGUID;

    }
    
    /**
     * Returns the server cluster name for the remote Client Cluster. 
     * @return Server Cluster Name
     * @throws MgmtDBException
     */
    static String getServerClusterName() throws MgmtDBException
    {
        String serverClusterName = "";

        // On a client cluster the server cluster name is taken from MgmtClsCred.
        if (isServerCluster())
        {
            return getClusterName();
        }
        else
        {
            serverClusterName = MgmtClsCred.getServerClusterName();
        }
        return serverClusterName;
    }
    
    /**
     * Returns the server cluster GUID for the remote Client Cluster. 
     * @return The GUID for the server cluster
     * @throws MgmtDBException
     */
    static String getServerClusterGUID() throws MgmtDBException
    {
        String serverClusterGUID = "";

        // On a server cluster the GUID is the local one. On a client cluster it comes from
        // MgmtClsCred.getServerClusterGUIDFromDom.
        if (isServerCluster())
        {
            return getClusterGUID(getClusterName());
        }
        else
        {
            serverClusterGUID = MgmtClsCred.getServerClusterGUIDFromDom();
        }
        return serverClusterGUID;
    }
    
    /**
     * Returns the MgmtServerCluster object 
     * @return MgmtServerCluster
     * @throws MgmtDBException 
     */
    public static MgmtServerCluster getServerCluster() throws MgmtDBException
    {
        // Each of these calls re-checks the cluster classification, and getClusterVersion calls
        // getServerClusterName again.
        String serverClusterName = getServerClusterName();
        String serverClusterGUID = getServerClusterGUID();
        
        Version serverClusterVersion = getClusterVersion(serverClusterName);
        return new MgmtServerCluster(serverClusterName, serverClusterGUID, serverClusterVersion);
    }
    
    /**
     * Add the default database users to the users list. 
     * @param userList arraylist to which the default user list will be added
     */
    public static void addDefaultUserstoList(List<MgmtCredentials> userList)
    {
        // Appends without checking for existing entries, so calling this twice on the same list
        // duplicates users. The client-cluster list below is the same set without PCMRADMIN.
        userList.add(new MgmtCredentials(MgmtUser.PCMRADMIN_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.CHM_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.CHA_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.CALOG_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.QOS_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.PCMRPATCH_USER.getDatabaseUsername()));
    }
    
    /**
     * Add the default database users for client cluster to the users list. 
     * @param userList arraylist to which the default user list will be added
     */
    public static void addDefaultClientClusterUserstoList(List<MgmtCredentials> userList)
    {
        userList.add(new MgmtCredentials(MgmtUser.CHM_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.CHA_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.CALOG_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.QOS_USER.getDatabaseUsername()));
        userList.add(new MgmtCredentials(MgmtUser.PCMRPATCH_USER.getDatabaseUsername()));
    }

    /**
     * Returns the instance name for the MGMTDB
     * @return String
     * @throws MgmtDBException
     */
    public static String getInstanceName() throws MgmtDBException
    {
        String instName = null;
        try
        {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            MgmtDatabase mgmtDB = dbFact.getMgmtDatabase();
            MgmtDBInstance mgmtDBInst = mgmtDB.getDBInstance();
            instName = mgmtDBInst.getUserAssignedName();
        }
        catch (SoftwareModuleException sme)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      sme,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (NotExistsException nee)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      nee,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return instName;
    }

    /**
     * Returns true if the MGMTDB instance is configured.
     * @return boolean
     * @throws MgmtDBException
     */
    static boolean isMgmtdbEnabled() throws MgmtDBException
    {
        try
        {
            DatabaseFactory dbFact = DatabaseFactory.getInstance();
            MgmtDatabase mgmtDB = dbFact.getMgmtDatabase();
            MgmtDBInstance mgmtDBInst = mgmtDB.getDBInstance();
            // Instance-level check; a missing resource counts as not enabled.
            if (mgmtDBInst.isConfigured())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (SoftwareModuleException sme)
        {
            Trace.out(15,
                      "An error occurred while trying to find the state of the MGMTDB");
            throw new MgmtDBException("1106",
                                      sme,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        catch (NotExistsException nee)
        {
            Trace.out(8,
                      "Exiting mgmtca as the resource Mgmtdb does not exist");
            return false;
        }
    }

    /**
     * Returns true if this is an application cluster
     * @return boolean
     * @throws MgmtDBException
     */
    public static boolean isApplicationCluster() throws MgmtDBException
    {
        ClusterwareInfo clInfo;
        try
        {
            clInfo =
                    new ClusterwareInfo();
            String cluclass = clInfo.getClusterType();
            // The constant is declared as Object but holds a String, so equals compares text,
            // case-sensitively. Failures raise 1135 without the cause.
            if (!cluclass.equals(APPLICATION_CLUSTER_TYPE))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (InstallException e)
        {
            throw new MgmtDBException("1135",
                                      MessageBundleList.FacilityList.Mgtca);
        }

    }

    /**
     * Returns the Operating System User name
     * @return String Username
     */
    public static String getOSUserName() {
        return System.getProperty("user.name");
    }
    
    /**
     * Get the client cluster name for the given pdb.
     */
    public static String getClientClusterNameforPDB(String pdbName) {
        // Reverses getTransformedClusterName for names that passed isValidClusterName, but case is
        // not restored. Example: "RAC_01" gives "RAC-01", not "rac-01".
        return pdbName.replace(UNDERSCORE, HYPHEN);
    }
    
    /**
     * Returns the version of the cluster. 
     */
    public static Version getClusterVersion(String clusterName) throws MgmtDBException {
        String serverClusterName = getServerClusterName();
        String sVersion = null;
        // The first branch wins for any cluster name when this node hosts the management database
        // of a server cluster. Otherwise the server cluster's own version comes from MgmtClsCred.
        // Any other cluster is queried over a PCMRADMIN connection through the server cluster.
        // This name match is case-sensitive, unlike the one in getClusterGUID.
        // Either connection is closed again on every path, as in getPdbNameForCluster.
        Mgmtjdbc mgmtjdbc = new Mgmtjdbc();
        try {
        if (isServerCluster() && isMgmtdbOnCurrentNode(getCrsHome())) {
            mgmtjdbc.connect();
            sVersion = mgmtjdbc.getVersionForCluster(clusterName);
        }
        else if (clusterName.equals(serverClusterName))  {
            sVersion = MgmtClsCred.getServerClusterVersionFromDom();
        } else {
            MgmtServerCluster serverCluster = new MgmtServerCluster(serverClusterName, getServerClusterGUID(), new ClusterVersion());
            MgmtClientCluster clientCluster = new MgmtClientCluster(clusterName, getClusterGUID(clusterName), new ClusterVersion());
            String password = MgmtClsCred.getPassword(serverCluster, clientCluster, MgmtUser.PCMRADMIN_USER);
            mgmtjdbc.connect(serverCluster, clientCluster, MgmtUser.PCMRADMIN_USER, password);
            sVersion = mgmtjdbc.getVersionForCluster(clusterName);
        }
        } finally {
            mgmtjdbc.disconnect();
        }
        return ClusterVersion.getClusterVersion(sVersion);
    }

    /**
     * Out print message
     */
    public static void printMessageString(String key)
    {
        MgmtUtil.printMessageString(key, null);
    }

    /**
     * Out print message with inserts
     * @param key
     * @param args
     */
    public static void printMessageString(String key, Object[] args)
    {
        MessageBundle msgBundle =
            MessageBundle.getMessageBundle(MgmtDBException.getFacility(),
                                           Locale.getDefault());
        // A null args array selects getMessageFields. Any non-null array, even an empty one, goes
        // through getMessage with inserts.
        if (args == null)
        {
            System.out.println(msgBundle.getMessageFields(key, true, 0));
        }
        else
        {
            System.out.println(msgBundle.getMessage(key, true, args));
        }
    }

    /**
     * Method to generate a GUID.
     *
     * @return generated GUID
     *
     * @exception MgmtDBException on error
     */
    static String generateClusterGUID() throws MgmtDBException
    {
        String GUID = null;
        try
        {
            ClusterUtil util = new ClusterUtil();
            GUID = util.generateClusterGUID();
            // A null GUID is traced and returned rather than raised. Only ClusterUtilException
            // becomes 1158, and its cause is not attached.
            if (GUID != null)
                Trace.out(8, "Generated GUID : " + GUID);
            else
                Trace.out(8, "Error in generating GUID");
        }
        catch (ClusterUtilException e)
        {
            Trace.out(15, e.getMessage());
            throw new MgmtDBException("1158",
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return GUID;
    }

    /**
     * Checks if the platform is a unix one
     * @return true if the operating system is unix based, otherwise false
     * 
     */
    public static boolean isUnixSystem() {
        SystemFactory factory = new SystemFactory();
        return factory.CreateSystem().isUnixSystem();
    }

    /**
     * Return the name of the node where Management DB is running
     *
     * @return String
     *
     * @throws MgmtDBException
     */
    public static String getMgmtDBNodeName() throws MgmtDBException
    {
        String mgmtdbNodeName = "";
        try
        {
            mgmtdbNodeName =
                    new ClusterwareInfo().getMgmtDBNodeName();
        }
        catch (InstallException ie)
        {
            Trace.out(15,
                      "An error occurred while trying to find the location of the node where MGMTDB is running");
            throw new MgmtDBException("1008",
                                      ie,
                                      MessageBundleList.FacilityList.Mgtca);
        }
        return mgmtdbNodeName;
    }

    /**
     * Returns the temp wrap file location
     * @return String Location of file
     */
    public static String getTempWrapFileLocation() throws MgmtDBException
    {
        // Example: an Oracle base of "/u01/app/grid" gives
        // "/u01/app/grid/cfgtoollogs/mgmtca/temp.xml" on Unix.
        return getCrsHomeOracleBase() + File.separator + MgmtCommonConstants.CFGTOOLLOGS +
            File.separator + MGMTCADIR + File.separator + TEMPWRAPFILE;
    }

    /**
     * Determine whether the cluster name is valid based on the
     *     following rules:
     * - The name should be between 1 and 15 characters in length.
     * - The name should begin with an alphabetic character.
     * - The name should contain only the following characters
     *   [A-Z | a-z | 0-9 | -].
     * 
     * @param clusterName The name of the cluster to be validated
     * @return true if the clusterName is valid otherwise false. 
     */
    public static boolean isValidClusterName(String clusterName)
    {
        // Checks run in this order so that null and empty names are rejected before length() and
        // charAt(0) are reached. The last test compares the char count with the byte count in the
        // platform default charset. Under a multibyte charset such as UTF-8, any non-ASCII
        // character therefore makes the name invalid. Example: "rac-01" passes, while "rac_01",
        // "1rac" and any 16-character name fail.
        if (clusterName == null || clusterName.equals("") ||
            clusterName.length() > CLUSTER_NAME_MAX_SIZE ||
            Pattern.matches(CLUSTER_NAME_INVALID_CHARS_REGEX, clusterName) ||
            !Character.isLetter(clusterName.charAt(0)) ||
            clusterName.length() != clusterName.getBytes().length)
            return false;
        else
            return true;
    }

    /**
     * Determine what the current cluster classification is.
     *
     * @return ClusterClassification The type of the cluster that the current
     *     node belongs to.
     *
     * @throws MgmtDBException
     */
    public static ClusterClassification getCurrentClusterClassification() throws MgmtDBException {
        ClusterClassification retVal = null;
        try
        {
            ClusterwareInfo clInfo =
                    new ClusterwareInfo();
            retVal = clInfo.getClusterClassification();
        }
        catch (InstallException e)
        {
            Trace.out(15,
                      "An error occurred while trying to retrieve the Cluster " +
                      "Classification. ");
            Trace.out(15, e.getMessage());
            // Any classification lookup failure is reported as 1008, the same code used for
            // node-name lookups.
            throw new MgmtDBException("1008",
                                      e);

        }

        return retVal;
    }
}
