/*
 * Loads the CHA models into the repository through reflection, then creates the CHA resource
 * through a factory and starts it. configureCHA is the entry path: it does nothing on application
 * clusters, and it stops after model loading when that step reports no platform support. createCHA
 * must run before startCHA because it assigns the shared static factory that startCHA reads.
 * Failures become MgmtDBException with a message code in the Mgtca facility.
 */
package oracle.cluster.mgmtcommon.clients;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.cluster.cha.CHA;
import oracle.cluster.cha.CHAException;
import oracle.cluster.cha.CHAFactory;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtcommon.MgmtUtil;
import oracle.cluster.util.AlreadyExistsException;
import oracle.cluster.util.AlreadyRunningException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.has.UtilException;
import oracle.ops.mgmt.nls.MessageBundleList;
import oracle.ops.mgmt.trace.Trace;

public class CHAHelper
{
    // constants
    private static final String CHA_IMPORT_ACTION_CLASS_NAME = "oracle.cha.client.ImportAction";
    /**
     * Together with the class name above, this names a public no-argument method that is looked up
     * by reflection; a missing class or method counts as an unsupported platform, not as an error.
     */
    private static final String CHA_INSTALL_MODELS_METHOD_NAME = "installGoldModels";

    // CHA Factory
    private static CHAFactory s_chaFactory = null;
    
    /**
     * Configure CHA
     * 
     * @throws MgmtDBException
     */
    public static void configureCHA() throws MgmtDBException
    {
        // A false result from loadFteModels leaves the resource neither created nor started, while
        // any exception from model loading, creation or start propagates to the caller.
        if (!MgmtUtil.isApplicationCluster()) {
            // Install CHA models to cha repository
            // Do not proceed further if loading gold models failed.
            // This will ensure that the failure is reported.
            boolean isCHASupported = loadFteModels();
            if (isCHASupported) {
                Trace.out(8, "loadFteModels successful");
                // create and start CHA
                createCHA();
                Trace.out(8, "createCHA successful");
    
                startCHA();
                Trace.out(8, "startCHA successful");
            }
        } else {
            Trace.out(8, "Skipping CHA configuration");
        }
    }

    /**
     * loads the CHA models to the repository
     * 
     * @return true if the models were installed, false if CHA is not supported
     * @throws MgmtDBException
     */
    public static boolean loadFteModels() throws MgmtDBException
    {
        // CHA is not supported on Linux on s390, so we need to skip it
        if (System.getProperty("os.name").equals("Linux") 
                && System.getProperty("os.arch").startsWith("s390")) {
            return false;
        }
        
        try {
            // call utility to load gold models.
            Class<?> importActionClass = Class.forName(CHA_IMPORT_ACTION_CLASS_NAME);
            Method gmethod = importActionClass.getMethod(CHA_INSTALL_MODELS_METHOD_NAME);
            Trace.out(8, "Invoking method for model installation");
            // The null receiver means the target method must be static; anything it throws arrives
            // wrapped in InvocationTargetException and becomes error 1173 carrying the cause's
            // message.
            gmethod.invoke(null);// no args
            Trace.out(8, "Model installation succeeded");
            return true;
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
            Trace.out(15, ite.getCause().getMessage());
            throw new MgmtDBException("1173",
                                      ite.getCause().getMessage(),
                                      MessageBundleList.FacilityList.Mgtca);
        } catch (ClassNotFoundException e) {
            // CHA is not supported on this platform
            Trace.out(8, "CHA is not supported on this port.");
            // Each reflection failure other than an exception from the invoked method itself
            // returns false, so configureCHA skips creation and start without reporting an error.
            return false;
        } catch (NoSuchMethodException e) {
            // CHA is not supported on this platform
            Trace.out(8, "CHA is not supported on this port.");
            return false;
        } catch (SecurityException e) {
            Trace.out(8, "CHA is not supported on this port.");
            return false;            
        } catch (IllegalAccessException e) {
            Trace.out(8, "CHA is not supported on this port.");
            return false;            
        } catch (IllegalArgumentException e) {
            Trace.out(8, "CHA is not supported on this port.");
            return false;            
        }
    }
    
    private static void startCHA() throws MgmtDBException
    {
        CHA cha_obj = null;
        try {
            // Precondition: createCHA must already have assigned s_chaFactory, which this method
            // uses without initializing it.
            cha_obj = s_chaFactory.getCHA();
            cha_obj.start();
        } catch (NotExistsException ne) {
            throw new MgmtDBException("1174", ne.getMessage(), MessageBundleList.FacilityList.Mgtca);
        } catch (SoftwareModuleException se) {
            throw new MgmtDBException("1174", se.getMessage(), MessageBundleList.FacilityList.Mgtca);
        } catch (AlreadyRunningException are) {
            // An already running resource is not an error, so control falls through to the success
            // trace and the method returns normally.
            Trace.out(15, "CHA resource Already running");
        }
        Trace.out(15, "Successfully started CHA resource");
    }

    private static void createCHA() throws MgmtDBException
    {
        CHA cha_obj = null;
        Util has_util = null;
        
        try {
            // Util is created up front so that a CHAException on the existing-resource path below
            // can be written to the alert log with code 1160.
            has_util = new Util();
        } catch (UtilException uex) {
            throw new MgmtDBException("1175", uex.getMessage(), MessageBundleList.FacilityList.Mgtca);            
        }
        
        try {
            s_chaFactory = CHAFactory.getInstance();
        } catch (SoftwareModuleException e1) {
            throw new MgmtDBException("1172", MessageBundleList.FacilityList.Mgtca);
        }
        try {
            // If the resource already exists, the existing one is fetched instead, so running
            // configuration again succeeds rather than failing.
            cha_obj = s_chaFactory.createCHA(new Version(), false);

        } catch (AlreadyExistsException ae) {
            try {
                cha_obj = s_chaFactory.getCHA();
            } catch (NotExistsException nex) {
                throw new MgmtDBException("1175", nex.getMessage(), MessageBundleList.FacilityList.Mgtca);
            } catch (CHAException cex) {
                try {
                    // A failure to write the alert log is ignored so that the original CHA error
                    // still surfaces as code 1175.
                    has_util.writeToAlertLog(1160, cex.getMessage());
                } catch (UtilException e) {
                    // ignore the exception
                }
                throw new MgmtDBException("1175", cex.getMessage(), MessageBundleList.FacilityList.Mgtca);
            }
        } catch (CHAException ce) {
            throw new MgmtDBException("1175", ce.getMessage(), MessageBundleList.FacilityList.Mgtca);
        }
    }
}
