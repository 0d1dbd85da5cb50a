package oracle.cluster.mgmtcommon;

import java.io.File;

/**
 * Names the module of the MGMTDB tools: its message facility, its log directory and trace file.
 */
public class MgmtDBModule
{
    /**
     * @return the name of the message facility of the module
     */
    public static String getFacility()
    {
        return "Mgtca";
    }

    /**
     * @return the directory under cfgtoollogs that holds the module's logs
     */
    public static String getDirName()
    {
        return "mgmtca";
    }

    /**
     * @return the name of the module's trace file
     */
    public static String getTraceFileName()
    {
        return "mgmtca.trc";
    }

    /**
     * Returns the log directory under the given base directory, ending in a separator so that callers
     * append a file name. Example: "/u01/app/grid" gives "/u01/app/grid/cfgtoollogs/mgmtca/".
     * @param oracleBase the base directory of the CRS home
     * @return the log directory
     */
    public static String getLogDir(String oracleBase)
    {
        return oracleBase + File.separator + MgmtCommonConstants.CFGTOOLLOGS + File.separator
            + getDirName() + File.separator;
    }
}
