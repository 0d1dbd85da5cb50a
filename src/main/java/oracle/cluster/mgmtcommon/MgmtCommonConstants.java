/*
 * Holds process return codes, a key string, container names and relative paths to management
 * database SQL scripts. Each path is built with File.separator, so it matches the platform's
 * separator, and every script path extends the base sql directory path.
 */
package oracle.cluster.mgmtcommon;

import java.io.File;

/**
 * Contains internal constants used in common utilities used in MGMDB creation
 */
public class MgmtCommonConstants
{
	public static final int RETURN_CODE_FAILURE = 1;
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final String MGMTUA_KEY = "SYSTEM.GIMRUPG";
    /**
     * On Unix this yields "/has/mgmtdb/sql", a relative path with no home directory in front.
     */
    public static final String MGMTDB_SQL_DIRECTORY_PATH = File.separator + "has" + File.separator +
            "mgmtdb" + File.separator + "sql";
    /**
     * In SQL*Plus, "@" runs a script and "?" stands for the Oracle home, so this points scripts at
     * the installed sql directory.
     */
    public static final String ORIG_SQL_LOCATION = "@?" + MGMTDB_SQL_DIRECTORY_PATH;
    public static final String CFGTOOLLOGS = "cfgtoollogs";
    public static final String CATPDB_FILE_LOCATION = MGMTDB_SQL_DIRECTORY_PATH
			+ File.separator + "catmgmtpdb.sql";
    /**
     * On Unix this is "/has/mgmtdb/sql/root".
     */
    public static final String ROOT_DIRECTORY_PATH = MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH + File.separator + "root";
    public static final String CATSEEDROOT_FILE_LOCATION = ROOT_DIRECTORY_PATH
			+ File.separator + "catseedroot.sql";
    public static final String CATROOTUPGRADE_REGISTRY = ROOT_DIRECTORY_PATH
			+ File.separator + "catrootupgregistry.sql";
    public static final String COMMON_DIRECTORY_PATH = MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH + File.separator + "common";
    public static final String CATSEEDPDB_FILE_LOCATION = COMMON_DIRECTORY_PATH
			+ File.separator + "catseedpdb.sql";
    public static final String PDB_RENAME_SCRIPT = MgmtCommonConstants.COMMON_DIRECTORY_PATH
            + File.separator+"catmgmtpdbrename.sql";
    /**
     * Lives under the root directory, unlike the rename script, which lives under common.
     */
    public static final String PDB_NEWSEQ_SCRIPT = ROOT_DIRECTORY_PATH
            + File.separator+"catclureppropsseq.sql";
    public static final String ROOT_CONTAINER = "CDB$ROOT";
    public static final String PDBSEED = "PDB$SEED";
    public static final String OS_USER_ROOT = "root";
}
