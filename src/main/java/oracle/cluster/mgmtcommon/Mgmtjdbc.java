/*
 * Holds one JDBC connection to the management database in m_conn and runs the administrative SQL
 * that cluster tooling needs over it. A connect method opens the connection and stores it. Every
 * later instance method uses that same connection until disconnect clears it: switching container,
 * creating or unlocking users, reading and writing the PDB and CDB upgrade registry tables, the
 * cluster properties table and the parameter tables. Most statements go through
 * prepareBoundStatement, executeUpdate and getColumnFromQuery, which bind values as parameters and
 * turn SQLException into MgmtDBException; identifiers that must be spliced into DDL are first
 * checked by sqlName. Many methods call alterContainer first, so the session's container depends
 * on the last such call. runSql feeds a script through the dbtools ScriptRunner one command at a
 * time.
 */
package oracle.cluster.mgmtcommon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.cluster.common.ClusterClassification;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.MgmtDBInstance;
import oracle.cluster.database.MgmtDatabase;
import oracle.cluster.impl.crs.ResourceLiterals;
import oracle.cluster.mgmtcommon.MgmtPdbToCluMap.ClusterProperties;
import oracle.cluster.mgmtua.MgmtuaConstants;
import oracle.cluster.nodeapps.Listener;
import oracle.cluster.nodeapps.NodeAppsFactory;
import oracle.cluster.util.NotExistsException;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ops.mgmt.nls.MessageBundleList.FacilityList;
import oracle.ops.mgmt.trace.Trace;

/**
 * wrapper class to run jdbc api against MDB
 */
public class Mgmtjdbc
{
    /**
     * Bit values of the PROPERTIES column in the cluster properties table.
     */
    private enum clusterPropsBit {
        /**
         * Each constant is a distinct power of two (1, 2, 4, 8, 16), so SET_CLUSTERPROPS_STMT can
         * add one to PROPERTIES and test it with BITAND; a new constant must take the next unused
         * power of two or its bit would overlap an existing one.
         */
        DEPLOYED("1"),
        DECONFIGURED("2"),
        DSC_CLASSIFICATION("4"),
        MC_CLASSIFICATION("8"),
        STANDALONE_CLASSIFICATION("16");

        /**
         * Kept as text because it is spliced into the SQL string by String.format, not bound as a
         * parameter.
         */
        private final String m_bitPosition; // bit value as a decimal string

        /**
         * Enum constructor; each constant passes its own decimal bit value.
         */
        private clusterPropsBit(String bitPosition) {
            m_bitPosition = bitPosition;
        }

        /**
         * The returned text fills both %1$s slots of SET_CLUSTERPROPS_STMT, once as the amount to
         * add and once as the BITAND mask.
         */
        public String position() {
            return m_bitPosition;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //******************  PRIVATE MEMBER VARIABLES  ***********************//
    ////////////////////////////////////////////////////////////////////////////
    private Connection m_conn = null;

    /**
     * Dividing the byte total by 1024 twice gives megabytes, e.g. 2147483648 bytes becomes 2048;
     * getGIMRSize returns the result as a string.
     */
    private static final String RETRIEVE_GIMR_SIZE = "SELECT sum(bytes)/1024/1024 SIZE_IN_MB FROM DBA_DATA_FILES";
    /**
     * The bind order is TO, CURRENT, NEXT, FROM, STATUS, IS_COMPLETED, OPERATION_MODE, and
     * insertVersionMigrateRecord passes its arguments in exactly that order.
     */
    private static final String INSERT_MIGRATION_QUERY = "INSERT INTO PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE(TO_VERSION, CURRENT_VERSION, NEXT_VERSION, FROM_VERSION, STATUS, IS_COMPLETED, OPERATION_MODE) VALUES (?, ?, ?, ?, ?, ?, ?)";
    /**
     * getVersionInfo reads these six columns by position, so reordering the select list changes
     * which map key gets which value.
     */
    private static final String QUERY_MIGRATION = "SELECT TO_VERSION, CURRENT_VERSION, NEXT_VERSION, FROM_VERSION, IS_COMPLETED, OPERATION_MODE FROM PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE";
    /**
     * A migration row is flagged complete only once CURRENT_VERSION has caught up with TO_VERSION
     * and the row is still 'N'; rows that are behind or already 'Y' are left alone.
     */
    private static final String UPDATE_MIGRATION_QUERY = "UPDATE PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE SET IS_COMPLETED='Y' WHERE TO_VERSION=CURRENT_VERSION AND IS_COMPLETED='N'";
    /**
     * There is no WHERE clause, so every row of the registry table is reset to STATUS 0 and
     * IS_COMPLETED 'N' with the bound versions and mode.
     */
    private static final String INIT_MIGRATION_QUERY = "UPDATE PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE SET TO_VERSION=?, FROM_VERSION=?, OPERATION_MODE=?, STATUS=0, IS_COMPLETED='N' ";
    /**
     * The version columns are VARCHAR2(13), so a version string longer than 13 characters cannot
     * be stored.
     */
    private static final String CREATE_MIGRATION_QUERY = "CREATE TABLE PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE (TO_VERSION VARCHAR2(13), FROM_VERSION VARCHAR2(13),  CURRENT_VERSION VARCHAR2(13), NEXT_VERSION VARCHAR2(13), STATUS NUMBER DEFAULT 0, IS_COMPLETED VARCHAR2(1), OPERATION_MODE VARCHAR2(1))";
    /**
     * Run right after CREATE_MIGRATION_QUERY in initMigration, so the table must already exist.
     */
    private static final String GRANT_MIGRATION_TABLE = "GRANT SELECT ON  PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE to CHM, CALOG";
     
    /**
     * V$DATABASE.CDB holds 'YES' for a container database; isMgmtdbInCDBMode compares against that
     * exact text.
     */
    private final String isMgmtdbCDBQuery = "SELECT CDB FROM V$DATABASE";
    // Get the container/pdb name during upgrade of MDB:
    // the first pdb, ordered by container id, that is not open read only
    private final String pdbQuery="SELECT NAME FROM (SELECT NAME FROM V$PDBS WHERE OPEN_MODE <> 'READ ONLY' ORDER BY CON_ID) WHERE ROWNUM =1" ;
    /**
     * Lists every PDB name with no filter, seed included.
     */
    private final String pdbsQuery="SELECT NAME FROM V$PDBS";
    /**
     * The %s receives a chain of "USERNAME LIKE ?" terms built by getUsersToUnlock, and only
     * accounts whose status is OPEN are returned.
     */
    private String usersQueryTemplate = "SELECT USERNAME FROM DBA_USERS WHERE ( %s ) AND (ACCOUNT_STATUS = 'OPEN')";

    /**
     * Both %s slots are spliced as text, so callers pass a name checked by sqlName and a password
     * wrapped by quotedPassword.
     */
    private String alterUserStmtTemplate = "ALTER USER %s ACCOUNT UNLOCK IDENTIFIED BY %s";
    /**
     * ALTER SESSION SET CONTAINER cannot take a bind variable, so the name is formatted in after
     * sqlName checks it.
     */
    private String alterContainerStmtTemplate = "ALTER SESSION SET CONTAINER = %s";
    /**
     * Binds IS_COMPLETED first and STATUS second, in the order getDwgVersion passes them.
     */
    private static final String FROM_VS_QUERY = "SELECT TO_VERSION, FROM_VERSION FROM PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE "
            + " WHERE IS_COMPLETED = ? AND STATUS = ?";

    /**
     * CASCADE also drops every object the user owns.
     */
    private String dropUserStmtTemplate = "DROP USER %s CASCADE";
    /**
     * The slots are user, password, default tablespace and quota tablespace. The new account
     * starts locked with an expired password, so it cannot log in until an ALTER USER ... ACCOUNT
     * UNLOCK IDENTIFIED BY runs.
     */
    private String createUserStmtTemplate = "CREATE USER %s IDENTIFIED BY %s"
                                        + " DEFAULT TABLESPACE %s"
                                        + " QUOTA UNLIMITED ON %s"
                                        +" ACCOUNT LOCK PASSWORD EXPIRE";
    /**
     * Grants basic session and RESOURCE privileges; createUser uses grantUserDBAStmtTemplate
     * instead.
     */
    private String grantUserStmtTemplate = "GRANT CREATE SESSION, ALTER SESSION, RESOURCE to %s";
    /**
     * Binds the PDB name; returns only ACTIVE sessions on services of that PDB and leaves out
     * PCMRADMIN sessions, while enableRestrictedSession also skips SYS.
     */
    private static final String GET_SESSION = "SELECT a.SID, a.SERIAL#, a.USERNAME, a.STATUS, a.SERVICE_NAME FROM V$SESSION a, V$SERVICES b WHERE a.service_name = b.name and b.pdb = ? and a.USERNAME NOT IN ('PCMRADMIN')  and a.status = 'ACTIVE'";
    /**
     * The first %s is the SID and the second the SERIAL#, e.g. SID 45 and serial 1021 give KILL
     * SESSION '45,1021'.
     */
    private static final String KILL_SESSION = "ALTER SYSTEM KILL SESSION '%s,%s' IMMEDIATE";
    
    /**
     * Used by createUser, which gives the new user full DBA rights rather than the narrower grant.
     */
    private String grantUserDBAStmtTemplate = "GRANT DBA to %s";
    /**
     * Binds the user name; getDefaultTablespace reads the first row.
     */
    private String defaultTablespaceQueryTemplate = "SELECT DEFAULT_TABLESPACE FROM DBA_USERS WHERE USERNAME = ?";
    /**
     * Counts distinct user names, not sessions: three sessions of one user plus one of another
     * give 2.
     */
    private String activeSessionTemplate = "SELECT COUNT(DISTINCT(USERNAME)) FROM V$SESSION S, "
            + "V$PDBS P WHERE S.CON_ID = P.CON_ID AND P.NAME = ?";
    /**
     * The slots are host, port and service, e.g. scan1, 1521 and svc give
     * jdbc:oracle:thin:@//scan1:1521/svc.
     */
    private String connectUrlTemplate = "jdbc:oracle:thin:@//%s:%s/%s";
    /**
     * Put in front of the TNS descriptor that connectUsingListener returns, to make a thin-driver
     * URL.
     */
    private static final String JDBC_URL_PREFIX = "jdbc:oracle:thin:@";
    
    /**
     * PDB SESSION COMMANDS 
     */
    private static final String CLOSE_SESSION = "ALTER PLUGGABLE DATABASE %s CLOSE IMMEDIATE";
    /**
     * Applies to the whole instance, not just one PDB; after this, only users with RESTRICTED
     * SESSION privilege can start new sessions.
     */
    private static final String ENABLE_RESTRICTED_SESSION = "ALTER SYSTEM ENABLE RESTRICTED SESSION";
    private static final String DISABLE_RESTRICTED_SESSION = "ALTER SYSTEM DISABLE RESTRICTED SESSION";
    /**
     * The %s is a PDB name or ALL, and the PDB must be closed first, which is why callers run
     * CLOSE_SESSION before it.
     */
    private static final String ENABLE_UPGRADE_SESSION = "ALTER PLUGGABLE DATABASE %s OPEN UPGRADE";
    private static final String DISABLE_UPGRADE_SESSION = "ALTER PLUGGABLE DATABASE %s OPEN";
    
    
    /*
     * MDB populator queries
     */
    private static final String MIGRATE_REGISTRY_TABLE_EXISTS =
            "SELECT count(*) FROM ALL_TABLES WHERE TABLE_NAME = 'GIMR_PDB_REGISTRY_UPGRADE'";
    
    /**
     * Cluster Properties View.
     */
    private static final String CLUREP_PROPS_VIEW_EXISTS =
            "SELECT count(*) FROM ALL_VIEWS WHERE VIEW_NAME = 'GIMR_ALLCLUSTERPROPS_VIEW'";

    /**
     * The join on both name and CON_ID keeps only clusters whose PDB exists in this database and
     * adds OPEN_MODE and RESTRICTED. Every column alias must match a ClusterProperties constant
     * name, because getCluRepPropsMap reads columns by those names.
     */
    private static final String CLUREP_PROPS_MAP_QUERY =
            "SELECT PROPSV.PDB_NAME, PROPSV.CLUSTER_NAME, PROPSV.CLUSTER_GUID, PROPSV.CLUSTER_VERSION, " 
            + "PROPSV.DEPLOYED, PROPSV.MARKED_FOR_DELETION, VPDBS.OPEN_MODE, VPDBS.RESTRICTED, PROPSV.CLUSTER_CLASSIFICATION, " 
            + "(SELECT COUNT(DISTINCT(USERNAME)) FROM V$SESSION S, V$PDBS P WHERE S.CON_ID = P.CON_ID AND P.NAME = PROPSV.PDB_NAME) ACTIVE_SESSIONS " 
            + "FROM GIMR_ALLCLUSTERPROPS_VIEW PROPSV "
            + "JOIN V$PDBS VPDBS ON PROPSV.PDB_NAME = VPDBS.NAME AND PROPSV.CON_ID = VPDBS.CON_ID";

    /**
     * Without the V$PDBS join there are no OPEN_MODE or RESTRICTED columns, so getCluRepPropsMap
     * must not read them when it uses this query.
     */
    private static final String CLUREP_PROPS_MAP_QUERY_MC =
            "SELECT PROPSV.PDB_NAME, PROPSV.CLUSTER_NAME, PROPSV.CLUSTER_GUID, PROPSV.CLUSTER_VERSION, " 
            + "PROPSV.DEPLOYED, PROPSV.MARKED_FOR_DELETION, PROPSV.CLUSTER_CLASSIFICATION, " 
            + "(SELECT COUNT(DISTINCT(USERNAME)) FROM V$SESSION S, V$PDBS P WHERE S.CON_ID = P.CON_ID AND P.NAME = PROPSV.PDB_NAME) ACTIVE_SESSIONS " 
            + "FROM GIMR_ALLCLUSTERPROPS_VIEW PROPSV";
      
    /**
     * Matches the cluster name in any letter case; getPDBNameForCluster takes the first column of
     * the first matching row, and getVersionForCluster reads CLUSTER_VERSION by name.
     */
    private static final String CLUREP_PROPS_PDB_BY_CLUSTER_QUERY =
            "SELECT * FROM GIMR_ALLCLUSTERPROPS_VIEW WHERE UPPER(CLUSTER_NAME) = UPPER(?)";
    
    /*
     * MIGRATE_REGISTRY_TABLE columns
     */
    private static final String FROM_VERSION     = "from_version";
    /**
     * These are only map keys for getVersionInfo, getCDBVersionInfo and getDwgVersion; the values
     * themselves are read by column position.
     */
    private static final String CURRENT_VERSION  = "current_version";
    private static final String NEXT_VERSION     = "next_version";
    private static final String TO_VERSION       = "to_version";
    private static final String COMPLETED_FLAG   = "is_completed";
    private static final String OPERATION_MODE   = "operation_mode";

    // Update query for Cluster Properties View
    private static final String UPDATE_CLUREP_PROPS_STMT =
            "UPDATE PCMRADMIN.GIMR_CLUSTERPROPS_TBL_INT SET CLUSTER_VERSION=? where PDB_NAME=?";

    // Insert query for Cluster Properties View
    private static final String INSERT_CLUREP_PROPS_STMT =
            "INSERT INTO PCMRADMIN.GIMR_CLUSTERPROPS_TBL_INT(PDB_NAME, CLUSTER_NAME, CLUSTER_GUID, CLUSTER_VERSION) "
            + "VALUES (?, ?, ?, ?)";

    // Delete statement for clusterprops_tbl
    private static final String DELETE_CLUREP_PROPS_STMT =
            "DELETE FROM PCMRADMIN.GIMR_CLUSTERPROPS_TBL_INT WHERE PDB_NAME = ?";

    // Select query to fetch the sequences from MDB
    private static final String GET_NEXT_PDB_ID =
            "SELECT PDB_ID_SEQ.NEXTVAL FROM DUAL";

    // Update query to set a property bit of the cluster in MDB
    private static final String SET_CLUSTERPROPS_STMT =
            "UPDATE PCMRADMIN.GIMR_CLUSTERPROPS_TBL_INT SET PROPERTIES = PROPERTIES + %1$s WHERE BITAND(PROPERTIES, %1$s) = 0 AND CLUSTER_GUID = ?";

    // Default free space on the file system
    private static final int DEFAULT_FREE_SPACE_FS = 40960; // in MB

    // Queries for GIMR resizing
    private String getFreeSpaceStmt = "SELECT SUM(FREE_MB) FROM V$ASM_DISKGROUP D, "
            + "V$ASM_CLIENT C WHERE D.GROUP_NUMBER = C.GROUP_NUMBER";
    // Get the ASM Client
    private String getASMClientStmt = "SELECT GROUP_NUMBER FROM V$ASM_CLIENT";

    /**
     * Has the same text as alterParamSPFileStmtTemplate. SCOPE = SPFILE records the value for the
     * next instance start, not the running instance.
     */
    private String alterSGATargetStmtTemplate =
            "ALTER SYSTEM SET %s = %s SCOPE = SPFILE";
    /**
     * The %s slots are the parameter name and value.toString(), both spliced as text.
     */
    private String alterParamSPFileStmtTemplate =
            "ALTER SYSTEM SET %s = %s SCOPE = SPFILE";
    /**
     * The name is placed inside single quotes and compared in any letter case.
     */
    private String getParamStmtTemplate =
            "SELECT VALUE FROM V$PARAMETER WHERE UPPER(NAME) = UPPER('%s')";

    // GIMR resizing parameters
    private String getResizePDBUnitQuery = "SELECT CASE WHEN TO_NUMBER(T.PARAM_VALUE) < 1 THEN '5' WHEN TO_NUMBER(T.PARAM_VALUE) > 5 THEN '5'"
            + " ELSE T.PARAM_VALUE END AS VALUE FROM GIMR_GLOBAL_PARAMS_TBL T WHERE T.PARAM_NAME = 'DEFAULT_RESIZE_PDB_UNIT' "
            + "UNION SELECT '5' AS VALUE FROM GIMR_GLOBAL_PARAMS_TBL T WHERE NOT EXISTS (SELECT * "
            + "FROM GIMR_GLOBAL_PARAMS_TBL WHERE PARAM_NAME = 'DEFAULT_RESIZE_PDB_UNIT' )";
    /**
     * Values below 0.2 or above 0.8 both become 0.8, not the nearest bound: 0.1 gives 0.8, 0.9
     * gives 0.8 and 0.5 stays 0.5. The UNION branch supplies '0.8' only when the parameter row is
     * missing and the table holds at least one row; UNION removes the duplicates. On an empty
     * table no rows come back and getResourceScaleFactor throws.
     */
    private String getResourceScaleFactorQuery = "SELECT CASE WHEN TO_NUMBER(T.PARAM_VALUE) < 0.2 THEN '0.8' WHEN TO_NUMBER(T.PARAM_VALUE) > 0.8"
            + " THEN '0.8' ELSE T.PARAM_VALUE END AS VALUE FROM GIMR_GLOBAL_PARAMS_TBL T WHERE T.PARAM_NAME = 'DEFAULT_RESOURCE_SCALE_FACTOR' "
            + "UNION SELECT '0.8' AS VALUE FROM GIMR_GLOBAL_PARAMS_TBL T WHERE NOT EXISTS "
            + "(SELECT * FROM GIMR_GLOBAL_PARAMS_TBL WHERE PARAM_NAME = 'DEFAULT_RESOURCE_SCALE_FACTOR' )";

    /**
     * The bounds match the 0.2 and 0.8 literals inside getResourceScaleFactorQuery.
     */
    private static final double DEFAULT_RESOURCE_SCALE_FACTOR_LOWERBOUND = 0.2;
    private static final double DEFAULT_RESOURCE_SCALE_FACTOR_UPPERBOUND = 0.8;
    /**
     * Returned by getResourceScaleFactor when its query fails. Keep it in step with the '0.8'
     * literals in getResourceScaleFactorQuery.
     */
    private static final double DEFAULT_RESOURCE_SCALE_FACTOR = 0.8;
    /**
     * These match getResizePDBUnitQuery, which turns anything below 1 or above 5 into '5': 0 gives
     * 5, 7 gives 5, 3 stays 3.
     */
    private static final int    DEFAULT_RESIZE_PDB_UNIT_LOWERBOUND = 1;
    private static final int    DEFAULT_RESIZE_PDB_UNIT_UPPERBOUND = 5;
    /**
     * getPDBResizeUnit returns this when its query raises SQLException.
     */
    private static final int    DEFAULT_RESIZE_PDB_UNIT = 5;

    /**
     * insertOrUpdateGimrParams uses this count to choose between UPDATE and INSERT.
     */
    private static final String GIMR_PDB_PARAM_EXISTS =
            "SELECT count(*) FROM GIMR_PDB_PARAMS_TBL WHERE PARAM_NAME = ?";
    private static final String INSERT_GIMR_PDB_PARAMS_TBL_STMT =
            "INSERT INTO GIMR_PDB_PARAMS_TBL(PARAM_NAME, PARAM_VALUE, PARAM_TYPE) VALUES (?, ?, ?)";
    /**
     * Binds value, type, then name, the reverse of the INSERT order.
     */
    private static final String UPDATE_GIMR_PDB_PARAMS_TBL_STMT =
            "UPDATE GIMR_PDB_PARAMS_TBL SET PARAM_VALUE = ?, PARAM_TYPE = ? WHERE PARAM_NAME = ?";

    private static final String GIMR_GLOBAL_PARAM_EXISTS =
            "SELECT count(*) FROM GIMR_GLOBAL_PARAMS_TBL WHERE PARAM_NAME = ?";
    private static final String INSERT_GIMR_GLOBAL_PARAMS_TBL_STMT =
            "INSERT INTO GIMR_GLOBAL_PARAMS_TBL(PARAM_NAME, PARAM_VALUE, PARAM_TYPE) VALUES (?, ?, ?)";
    private static final String UPDATE_GIMR_GLOBAL_PARAMS_TBL_STMT =
            "UPDATE GIMR_GLOBAL_PARAMS_TBL SET PARAM_VALUE = ?, PARAM_TYPE = ? WHERE PARAM_NAME = ?";

    /**
     * setRegistryTableUpdateMode(true) runs this before each write to the PDB registry table, and
     * DISABLE_TABLE_RW sets the table back to read only.
     */
    private static final String ENABLE_TABLE_RW = "ALTER TABLE PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE READ WRITE";
    private static final String DISABLE_TABLE_RW = "ALTER TABLE PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE READ ONLY";

    /**
     * Matches by table name only, in any schema that ALL_TABLES shows.
     */
    private static final String CDB_REGISTRY_TABLE_EXISTS =
            "SELECT count(*) FROM ALL_TABLES WHERE TABLE_NAME = 'GIMR_CDB_REGISTRY_UPGRADE'";
    /**
     * Queried only when the table exists, because cdbRegistryExists short-circuits.
     */
    private static final String CDB_REGISTRY_TABLE_ROWCOUNT =
            "SELECT count(*) FROM GIMR_CDB_REGISTRY_UPGRADE";

    /**
     * The select list has nine columns; getCDBVersionInfo reads positions 1 to 4, 8 and 9 and
     * skips STATUS, MESSAGE and TIMESTAMP.
     */
    private static final String GIMR_CDB_REGISTRY_QUERY =
            "SELECT TO_VERSION, FROM_VERSION, CURRENT_VERSION, NEXT_VERSION, STATUS, "
            + "MESSAGE, TIMESTAMP, IS_COMPLETED, OPERATION_MODE FROM GIMR_CDB_REGISTRY_UPGRADE";

    /**
     * A single row is expected; getIntegerFromQuery takes the first one.
     */
    private static final String GIMR_CDB_REGISTRY_STATUS =
            "SELECT status from GIMR_CDB_REGISTRY_UPGRADE";

    /**
     * The source is always one row holding the table's row count. If the table has rows, ON (G.RC
     * > 0) matches every row and all are updated; if it is empty, nothing matches and one row is
     * inserted. Either way the table ends up with content. There are 16 placeholders: eight for
     * the UPDATE and eight for the INSERT.
     */
    private static final String MERGE_GIMR_CDB_REGISTRY_UPGRADE =
            "MERGE INTO GIMR_CDB_REGISTRY_UPGRADE R USING "
            + "(SELECT COUNT(*) RC FROM GIMR_CDB_REGISTRY_UPGRADE) G ON (G.RC > 0) WHEN MATCHED THEN "
            + "UPDATE SET TO_VERSION  = ?, CURRENT_VERSION = ?, NEXT_VERSION = ?, "
            + "FROM_VERSION = ?, STATUS = ?, MESSAGE = ?, IS_COMPLETED = ?, OPERATION_MODE = ? "
            + "WHEN NOT MATCHED THEN "
            + "INSERT (TO_VERSION, CURRENT_VERSION, NEXT_VERSION, FROM_VERSION, STATUS, MESSAGE, IS_COMPLETED, OPERATION_MODE) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The status is spliced in as a number formatted from an int, and TIMESTAMP is refreshed as
     * well.
     */
    private static final String UPDATE_GIMR_CDB_REGISTRY_UPGRADE_STATUS =
            "UPDATE GIMR_CDB_REGISTRY_UPGRADE SET STATUS = '%s', TIMESTAMP = SYSDATE";
    private static final String UPDATE_GIMR_CDB_REGISTRY_UPGRADE_MESSAGE =
            "UPDATE GIMR_CDB_REGISTRY_UPGRADE SET MESSAGE = ?, TIMESTAMP = SYSDATE";
    private static final String UPDATE_GIMR_CDB_REGISTRY_UPGRADE_COMPLETED =
            "UPDATE GIMR_CDB_REGISTRY_UPGRADE SET IS_COMPLETED = 'Y', STATUS = 0, TIMESTAMP = SYSDATE";
    /**
     * Resets IS_COMPLETED to 'N' on every row, since there is no WHERE clause.
     */
    private static final String UPDATE_GIMR_CDB_REGISTRY_UPGRADE_VERSIONS =
            "UPDATE GIMR_CDB_REGISTRY_UPGRADE SET TO_VERSION = ?, FROM_VERSION= ?, OPERATION_MODE=?, IS_COMPLETED = 'N', TIMESTAMP = SYSDATE";

    /**
     * Leaves out the seed PDB and lists every other PDB that is not open READ WRITE.
     */
    private static final String PDBS_NOT_OPEN = "select NAME from V$PDBS where NAME not in ('PDB$SEED') and OPEN_MODE not in ('READ WRITE')";


    // TURN_ON_SUPPRESS_ERRORS
    private static final String TURN_ON_SUPPRESS_ERRORS = "alter session set events '10829 trace name context forever, level 1'";

    // Checks that a name is a simple SQL name and returns it
    private static final String SQL_NAME_QUERY = "SELECT DBMS_ASSERT.SIMPLE_SQL_NAME(?) FROM DUAL";


    ////////////////////////////////////////////////////////////////////////////
    //******************  PUBLIC METHODS            ***********************//
    ////////////////////////////////////////////////////////////////////////////

    /**
     * connect method to connect to MGMTDB using oracle home
     * 
     * @return connection  the established connection
     */
    public Connection connectusingHome(String oracleHome) throws MgmtDBException
    {
        // Connects locally through connectMGMTDB using the given home's oracle binary.
        return connectMGMTDB(oracleHome);

    }

    /**
     * connect method to connect to MGMTDB using local crs home oracle home
     * 
     * @return connection  the established connection
     */

    public Connection connect() throws MgmtDBException
    {
        // Same as connectusingHome, with the home taken from MgmtUtil.getCrsHome().
        return connectMGMTDB(MgmtUtil.getCrsHome());
    }

    /**
     * connect method to connect to MGMTDB
     * 
     * @param oracleHome  the oracle home of the MgmtDB instance.
     * @return connection  the established connection
     */
    private Connection connectMGMTDB(String oracleHome) throws MgmtDBException
    {
        // Builds an OCI bequeath descriptor that starts the oracle binary of the given home
        // directly with ORACLE_SID -MGMTDB, so no listener is involved. It logs on as SYSDBA and
        // stores the connection in m_conn for all later calls.
        try
        {
            Properties prop = null;

            // For a home of /u01/grid this yields /u01/grid/bin/oracle.
            String oracle_binary = oracleHome + File.separator + "bin"
                    + File.separator;
            oracle_binary += "oracle";
            String connectUrl = "jdbc:oracle:oci:@(DESCRIPTION=(ADDRESS=(PROTOCOL=beq)(PROGRAM="
                    + oracle_binary
                    + ")(ARGV0=oracle-MGMTDB)(ARGS='(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=beq)))')(ENVS='ORACLE_HOME="
                    + oracleHome + ",ORACLE_SID=-MGMTDB')))";
            Trace.out(15, "Connection String=" + connectUrl);

            // A new driver instance is registered on every call before DriverManager looks up the
            // URL.
            DriverManager.registerDriver(new OracleDriver());

            // Now obtain a database Connection

            prop = new Properties();
            // The internal_logon property makes the driver log on with SYSDBA privilege; no user
            // or password is set.
            prop.put("internal_logon", "SYSDBA");

            // Overwrites m_conn, so every instance method called afterwards runs on this session.
            m_conn = DriverManager.getConnection(connectUrl, prop);
            Trace.out(15, "Connection Established");
            return m_conn;

        } catch (SQLException ea)
        {
            Trace.out(15,
                    "Exception during establishing connection with MGMTDB");
            throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                    FacilityList.Mgtca);
        } catch (Exception ea)
        {
            throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                    FacilityList.Mgtca);
        }
    }

    /*
     * A connect which takes a connectString and opens a connection
     */
    public Connection connect(String connectUrl) throws MgmtDBException
    {
        // Does the same as connectMGMTDB, except that the caller supplies the full URL.
        try
        {
            Properties prop = null;

            Trace.out(15, "Connection String=" + connectUrl);

            DriverManager.registerDriver(new OracleDriver());

            // Now obtain a database Connection

            prop = new Properties();
            prop.put("internal_logon", "SYSDBA");

            m_conn = DriverManager.getConnection(connectUrl, prop);
            Trace.out(15, "Connection Established");
            return m_conn;

        } catch (SQLException ea)
        {
            Trace.out(15,
                    "Exception during establishing connection with MGMTDB");
            throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                    FacilityList.Mgtca);
        } catch (Exception ea)
        {
            throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                    FacilityList.Mgtca);
        }
    }

    /**
     * Runs the single statement as a one-entry batch; it affects the whole instance.
     */
    public void disableRestrictedSession() throws SQLException
    {

        Statement stmt = m_conn.createStatement();
        stmt.addBatch(DISABLE_RESTRICTED_SESSION);
        Trace.out(8, "pdb in free mode successful");
        stmt.executeBatch();
        stmt.close();
    }

    /**
     * Closes and then reopens normally, in two separate batches, because a PDB must be closed
     * before it can be reopened. With isRoot true both commands target ALL pluggable databases.
     */
    public void disableUpgradeSession(boolean isRoot) throws SQLException
    {
        Statement stmt = m_conn.createStatement();
        // The first batch runs by itself so the close finishes before the open is queued.
        stmt.addBatch(String.format(CLOSE_SESSION, (isRoot) ? "ALL" : ""));
        stmt.executeBatch();
        stmt.addBatch(String.format(DISABLE_UPGRADE_SESSION, (isRoot) ? "ALL" : ""));
        Trace.out(8, "pdb in free mode successful");
        stmt.executeBatch();
    
        stmt.close();
    }
    
    /**
     * Closes and then reopens in UPGRADE mode, in two separate batches; with isRoot true this
     * covers ALL pluggable databases.
     */
    public void enableUpgradeSession(boolean isRoot) throws SQLException
    {
        Statement stmt = m_conn.createStatement();
        stmt.addBatch(String.format(CLOSE_SESSION, (isRoot) ? "ALL" : ""));
        stmt.executeBatch();
        stmt.addBatch(String.format(ENABLE_UPGRADE_SESSION, (isRoot) ? "ALL" : ""));
    
        stmt.executeBatch();
    
        stmt.close();
    }
    /**
     * Switches PCMRADMIN.GIMR_PDB_REGISTRY_UPGRADE between READ WRITE (true) and READ ONLY
     * (false); updateMigrateRecord and initMigrateRecord put their writes between the two calls.
     */
    public void setRegistryTableUpdateMode(boolean updateFlag) throws SQLException {

        Statement stmt = m_conn.createStatement();

        if (updateFlag) {
            Trace.out(8, "putting table in updated mode");

            stmt.addBatch(ENABLE_TABLE_RW);
            stmt.executeBatch();
        } else {
            Trace.out(8, "putting table in Read only Mode");
            stmt.addBatch(DISABLE_TABLE_RW);
            stmt.executeBatch();            
        }

        stmt.close();
    }

    /**
     * Turns on restricted sessions first, so no new ordinary logins arrive, and then kills the
     * active sessions on the named PDB. An error while querying or killing sessions is only
     * traced, so the method throws only if creating the statement or enabling restricted mode
     * fails.
     */
    public void enableRestrictedSession(String pdbName) throws SQLException
    {
        Statement stmt = m_conn.createStatement();

        stmt.addBatch(ENABLE_RESTRICTED_SESSION);
        Trace.out(8, "putting connection in restricted mode");
        stmt.executeBatch();

        // The PDB name is bound into GET_SESSION.
        try (PreparedStatement sessionStmt = prepareBoundStatement(GET_SESSION, pdbName);
             ResultSet rs = sessionStmt.executeQuery()) 
        {
                Trace.out(8, "getting session");
                while (rs.next()) {
                String sid = rs.getString(1);
                String serial = rs.getString(2);
                String username = rs.getString(3);
                String sidStr  = sid +  ":" + serial + ":" + username + ":" + rs.getString(4) +  ":" + rs.getString(5);
                Trace.out(8, "checking session " + sidStr);
                // Rows with an empty SID or serial are skipped, and so are SYS sessions, which
                // keeps the session running these commands in place.
                if (sid != null && !(sid.equals("")) && serial != null && !(serial.equals("")) && !(username.equals("SYS"))) {
                    try {
                        // Each kill is executed as soon as it is added, so one failing kill does
                        // not block the ones after it.
                        stmt.addBatch(String.format(KILL_SESSION, sid, serial));
                        stmt.executeBatch();
                        }
                    catch (Exception killEx)
                        {
                        Trace.out(15, "Error while enabling  restricted  sessions mode: " + killEx.getMessage());
                        }
                }
            }
           
        } catch (Exception e)
        {
           
            Trace.out(15, "Error while enabling restricted sessions mode: " + e.getMessage());
        }
        stmt.close();
    }


    /**
     * connect method to connect to MGMTDB
     * 
     * @param serverCluster  the cluster in which instance is present
     * @param clientCluster  the cluster in which the DB is present
     * @param user  the database user to connect as
     * @param password  the password of the user
     * @return connection  the established connection
     */
    public Connection connect(MgmtServerCluster serverCluster,
            MgmtClientCluster clientCluster, MgmtUser user, String password)
            throws MgmtDBException
    {
        // On a server cluster the URL comes from the local management listener's TNS address;
        // otherwise it is built from the SCAN name, port and service. Both paths then connect with
        // the given user and password and store the connection in m_conn.
        try
        {
            
                Trace.out(8,
                        "Server Cluster Name :  "
                                + serverCluster.getClusterName() + " "
                                + serverCluster.getClusterGUID()
                                + " Client Cluster Name : "
                                + clientCluster.getClusterName() + " "
                                + clientCluster.getClusterGUID());

                String connectUrl = "";
                // connectUsingListener returns only the descriptor, so the thin-driver prefix is
                // added here.
                if (MgmtUtil.isServerCluster()) {
                    connectUrl = JDBC_URL_PREFIX + connectUsingListener();
                } else {
                    connectUrl = connectUsingScan(serverCluster, clientCluster);
                }
                
                Trace.out(8, "Connection String= " + connectUrl);

                Trace.out(8, "Username= "
                        + user.getDatabaseUsername());
                // OracleDataSource takes the user and password separately from the URL, so the URL
                // itself holds no credentials.
                OracleDataSource ods = new OracleDataSource();
                ods.setUser(user.getDatabaseUsername());
                ods.setPassword(password);
                ods.setURL(connectUrl);
                m_conn = ods.getConnection();
                return m_conn;
            } 
            catch (SQLException ea) {
                ea.printStackTrace();
                Trace.out(15, "Exception during establishing connection with MGMTDB");
                throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                        FacilityList.Mgtca);
            } 
            catch (Exception ea) {
                ea.printStackTrace();
                Trace.out(15,
                        "Exception during establishing connection with MGMTDB " + ea.getLocalizedMessage());
                throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                FacilityList.Mgtca);
            }
    }

    /**
     * connect method to connect to MGMTDB using SCAN
     * @param scanName  the SCAN name
     * @param scanPort  the SCAN port
     * @param serviceName  the service name
     * @param user  the database user to connect as
     * @param password  the password of the user
     * @return connection  the established connection
     */
    Connection connect (String scanName, String scanPort, String serviceName,
                                MgmtUser user, String password) throws MgmtDBException{
        // Same as the cluster-based connect, but with SCAN name, port and service given directly.
        try {
           String connectUrl = connectUsingScan(scanName, scanPort, serviceName);
           Trace.out(8, "Connection String= " + connectUrl);

           Trace.out(8, "Username= " + user.getDatabaseUsername());
           OracleDataSource ods = new OracleDataSource();
           ods.setUser(user.getDatabaseUsername());
           ods.setPassword(password);
           ods.setURL(connectUrl);
           m_conn = ods.getConnection();
           return m_conn;
       }
       catch (SQLException ea) {
           ea.printStackTrace();
           Trace.out(15, "Exception during establishing connection with MGMTDB");
           throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                   FacilityList.Mgtca);
       }
       catch (Exception ea) {
           ea.printStackTrace();
           Trace.out(15, "Exception during establishing connection with MGMTDB " + ea.getLocalizedMessage());
           throw new MgmtDBException("1005", ea.getLocalizedMessage(),
               FacilityList.Mgtca);
       }
    }
    /**
     * API to get connection string to connect to database using SCAN
     *
     * @param serverCluster
     * @param clientCluster
     * @return
     * @throws MgmtDBException
     */
    public String connectUsingScan(MgmtServerCluster serverCluster,
            MgmtClientCluster clientCluster) throws MgmtDBException
    {
        // The three lookups each take the server and client cluster pair, and the results go
        // straight into connectUrlTemplate.
        String scanName = MgmtClsCred.getScanName(
                serverCluster, clientCluster);
        String scanPort = MgmtClsCred.getScanPort(
                serverCluster, clientCluster);
        String serviceName = MgmtClsCred.getServiceName(
                serverCluster, clientCluster);
        String connectUrl = String.format(connectUrlTemplate, scanName, scanPort,
                serviceName);

        return connectUrl;
    }

    /**
     * API to get connection string to connect to database using SCAN
     *
     * @param scanName
     * @param scanPort
     * @param serviceName
     * @return
     */
    String connectUsingScan(String scanName, String scanPort, String serviceName) {
        // Formats the three values into connectUrlTemplate, e.g. scan1, 1521 and svc give
        // jdbc:oracle:thin:@//scan1:1521/svc.
        String connectUrl = String.format(connectUrlTemplate, scanName,
                                          scanPort, serviceName);
        return connectUrl;

    }
    
    /**
     * API to get connection string to connect to database using Listener
     *
     * @return
     * @throws MgmtDBException
     */
    public String connectUsingListener() throws MgmtDBException
    {
        // Reads the TNS address list of the MGMTLSNR listener and has the management database
        // instance turn it into a connect string. A missing resource or a module error is rethrown
        // as MgmtDBException.
        String retConnectString = new String();
        MgmtDatabase mgmtDb = null;
        try
        {
            DatabaseFactory m_DatabaseFactory = DatabaseFactory.getInstance();
            mgmtDb = m_DatabaseFactory.getMgmtDatabase();
            MgmtDBInstance mgmtDbI = mgmtDb.getDBInstance();
            NodeAppsFactory naf = NodeAppsFactory.getInstance();
            Listener mgmtListener = naf
                    .getListener(ResourceLiterals.MGMTLSNR.toString());
            String TNSAddr = mgmtListener.getTNSAddressList();
            retConnectString = mgmtDbI.getTNSConnectString(TNSAddr);
            Trace.out("Connect str for mgmtdb is : " + retConnectString);
            return retConnectString;

        }
        catch (NotExistsException nee)
        {
            throw new MgmtDBException("1005", nee.getLocalizedMessage(),
                    FacilityList.Mgtca);
        }
        catch (SoftwareModuleException e)
        {
            throw new MgmtDBException("1005", e.getLocalizedMessage(),
                    FacilityList.Mgtca);
        }
    }

    /**
     * method to run sql files.
     * 
     * @param conn       the connection to be used
     * @param script     the script to be executed
     * @param argsList   list of arguments to the script
     * @throws MgmtDBException
     */
    public void runSql(Connection conn, File script,
            String currentDirectory, List<String> argsList)
            throws MgmtDBException
    {
       // Runs the script without stopping on errors and without rewriting the old-home marker.
       runSql(conn, script, currentDirectory, argsList, false, null);
    }
    public void runSql(Connection conn, File script,
            String currentDirectory, List<String> argsList, String oracleHome)
            throws MgmtDBException
    {
       // Like the four-argument form, but passes oracleHome on so that ORIG_SQL_LOCATION is
       // rewritten.
       runSql(conn, script, currentDirectory, argsList, false, oracleHome);
    }
    /**
     * method to run sql files.
     * 
     * @param conn       the connection to be used
     * @param script     the script to be executed
     * @param breakOnError   Boolean. If true, throws an exception the execution of the script results in errors
     * @throws MgmtDBException
     */
    public void runSql(Connection conn, File script, String currentDirectory,
                       List<String> argsList, boolean breakOnError, String oldHome)
      throws MgmtDBException {
      // Parses the script into commands and runs each one through ScriptRunner on conn, checking
      // the runner's error flag after each command. With breakOnError the first failure throws;
      // otherwise the flag is cleared and the run continues. Output is appended to a per-script
      // log under the CRS home's Oracle base.
      Trace.out(8, "Script: " + script.getAbsolutePath() + " Break on error: " + String.valueOf(breakOnError) + " Old Home: " + oldHome);
      // Turns off the dbtools logger so the runner's own log output stays quiet.
      Logger.getLogger("oracle.dbtools").setLevel(Level.OFF);
      ScriptRunnerContext ctx = new ScriptRunnerContext();
        // Both the base and the current connection are set to conn, so commands in the script run
        // on the caller's session.
        ctx.setBaseConnection(conn);
        // set the file specific properties
        ctx.setCurrentConnection(conn);
        
        // set up substitution variables from the argument list
        if (argsList != null)
        {
            // Arguments become numbered substitution variables starting at 1, e.g. a list of CHM
            // and x sets &1 to CHM and &2 to x.
            int i = 1;
            for (String arg : argsList)
                {
                ctx.getMap().put(""+i, arg);
                i++;
                }
        }

        // Create a ScriptRunner
        ScriptRunner sr = new ScriptRunner(conn, null, ctx);
       // The path is <Oracle base>/<CFGTOOLLOGS>/<module dir>/<script name>.log.
       String logFileLocation =  MgmtUtil.getCrsHomeOracleBase() + File.separator + MgmtCommonConstants.CFGTOOLLOGS + File.separator
                + MgmtDBModule.getDirName() + File.separator + script.getName() + ".log";
       File logFile = new File(logFileLocation);
       Trace.out(8, "LogFile:" + logFile.getAbsolutePath());
      // The log is opened in append mode, so repeated runs of one script add to the same file.
      try (BufferedOutputStream bout =  
          new BufferedOutputStream(new FileOutputStream(logFile, true));
           InputStreamReader scriptReader = new InputStreamReader(new FileInputStream(script), "UTF8"))
      {
      sr.setPrintComments(false);
      sr.setOut(bout);
      // The script is read as UTF-8 and parsed one command at a time.
      ScriptParser scriptparser = new ScriptParser(scriptReader);
      ISQLCommand cmd = null;
      int cmds = 0;
      int failures = 0;
      while((cmd = scriptparser.next()) != null)
      {
          // Replace ORIG_SQL_LOCATION with the oldHome
          if (oldHome != null) {
              String sql = cmd.getSql();
              // The marker is replaced by "@" plus the old home plus the SQL directory path, which
              // turns it into a call of a script under the old home.
              if (sql.contains(MgmtCommonConstants.ORIG_SQL_LOCATION)) {
                  sql = sql.replace(MgmtCommonConstants.ORIG_SQL_LOCATION, 
                                    "@" + oldHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH);
                  Trace.out(15, "Modified sql" + sql);
                  cmd.setSql(sql);
              }
          }
          cmds++;
          sr.run(cmd);
          // The flag can be null when no command has set it yet, hence the null check before
          // unboxing.
          Boolean failed = (Boolean)sr.getScriptRunnerContext().getProperty("sqldev.error");
          if (failed != null && failed )
          {
              String errMsg = (String)sr.getScriptRunnerContext().getProperty("sqldev.last.err.message.forsqlcode");
              if (errMsg != null)
              {
                  Trace.out(15,  cmd.getSql() + "  " + errMsg); 
              }
              String plsqlERR = (String)sr.getScriptRunnerContext().getProperty("sqldev.last.err.type");
              String plsqlERRName = (String)sr.getScriptRunnerContext().getProperty("sqldev.last.err.name");              
              if (plsqlERR != null)
              {
                  Trace.out(15,  "PL/SQL Compilation warnings for:" + plsqlERR + " " + plsqlERRName);                   
              }
              if (breakOnError)
              {
                  Trace.out(15, "An error occurred during the execution of script " + script);
                  throw new MgmtDBException("1101", FacilityList.Mgtca);
              }
              else
              {
                   // Clearing the flag is needed because otherwise every later command would also
                   // look failed.
                   sr.getScriptRunnerContext().putProperty("sqldev.error", Boolean.FALSE);
                   failures++; 
              }
          }
     }
      } catch (IOException ioe)
      {
          throw new MgmtDBException("1005", ioe.getLocalizedMessage(), FacilityList.Mgtca);
      }
    }
    
    private void executeUpdate(String query, String traceMessage) throws MgmtDBException {
        // Runs a statement with no bind values.
        executeUpdate(query, traceMessage, new Object[0]);
    }

    /**
     * When traceMessage is given, it replaces the statement text in the trace, and any
     * SQLException is rebuilt from its message alone, without cause or stack. CREATE USER and
     * ALTER USER statements holding a password go through this path.
     */
    private void executeUpdate(String query, String traceMessage, Object... params) throws MgmtDBException {
        try (PreparedStatement pstm = prepareBoundStatement(query, params)) {
            Trace.out(8, traceMessage != null ? traceMessage : "Executing " + query);
            pstm.executeUpdate();
            Trace.out(8, "Executed.");
        } catch (SQLException e) {
            if (traceMessage != null) {
                // Remove the stack trace
                e = new SQLException(e.getMessage());
            }
            throw new MgmtDBException(e);
        }
    }
        
    /**
     * With a null trace message the query text itself is traced and the original SQLException is
     * kept.
     */
    private void executeUpdate(String query) throws MgmtDBException {
        executeUpdate(query, null);
    }

    /**
     * Binds params in order to placeholders 1..n: null and String values use setString, everything
     * else uses setObject. If binding fails the statement is closed before rethrowing; otherwise
     * the caller owns the returned statement and must close it.
     */
    private PreparedStatement prepareBoundStatement(String query, Object... params) throws SQLException {
        PreparedStatement stmt = m_conn.prepareStatement(query);
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null || params[i] instanceof String) {
                    stmt.setString(i + 1, (String) params[i]);
                } else {
                    stmt.setObject(i + 1, params[i]);
                }
            }
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
        return stmt;
    }

    /**
     * DBMS_ASSERT.SIMPLE_SQL_NAME raises an error for anything that is not a simple SQL name,
     * which getStringFromQuery turns into MgmtDBException 1101. The checked name is returned for
     * splicing.
     */
    private String sqlName(String name) throws MgmtDBException {
        return getStringFromQuery(SQL_NAME_QUERY, "1101", name);
    }

    /**
     * Wraps the password in double quotes so it is taken as a quoted identifier, e.g. abc becomes
     * "abc". A password that already holds a double quote is rejected, because that quote would
     * end the quoting.
     */
    private static String quotedPassword(String password) throws MgmtDBException {
        if (password.indexOf('"') >= 0) {
            throw new MgmtDBException(new SQLException("Password must not contain a double quote character"));
        }
        return "\"" + password + "\"";
    }
    
    private <T> T getColumnFromQuery(String query, String errorMessageId, Class<T> type, String columnName) throws MgmtDBException {
        // Same as the full form, without bind values.
        return getColumnFromQuery(query, errorMessageId, type, columnName, new Object[0]);
    }

    /**
     * Reads only the first row: the named column, or column 1 when columnName is null, converted
     * by the driver to type. Returns null when the query yields no rows, so callers that unbox an
     * Integer need at least one row.
     */
    private <T> T getColumnFromQuery(String query, String errorMessageId, Class<T> type, String columnName,
                                     Object... params) throws MgmtDBException {
        T columnValue = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            stmt = prepareBoundStatement(query, params);

            Trace.out(8, "Executing " + query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                columnValue = (columnName == null) ? rs.getObject(1, type) : 
                    rs.getObject(columnName, type);
            }

        } catch (SQLException e) {
            throw new MgmtDBException(errorMessageId, e, FacilityList.Mgtca);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }

            } catch (SQLException ea) {
                throw new MgmtDBException(errorMessageId, ea, FacilityList.Mgtca);
            }
        }
        return columnValue;
    }
    
    private String getStringFromQuery(String query, String errorMessageId) throws MgmtDBException {
        // First column of the first row as a String, or null when there are no rows.
        return getColumnFromQuery(query, errorMessageId, String.class, null);
    }
    
    private Integer getIntegerFromQuery(String query, String errorMessageId) throws MgmtDBException {
        // Meant for count(*) queries, which always return one row.
        return getColumnFromQuery(query, errorMessageId, Integer.class, null);
    }

    private String getStringFromQuery(String query, String errorMessageId, Object... params) throws MgmtDBException {
        return getColumnFromQuery(query, errorMessageId, String.class, null, params);
    }

    private Integer getIntegerFromQuery(String query, String errorMessageId, Object... params) throws MgmtDBException {
        return getColumnFromQuery(query, errorMessageId, Integer.class, null, params);
    }
    
    // API to create alter user database user info.
    public void alterUserInfo (List<MgmtCredentials> ll)
                                           throws MgmtDBException {
        // Users are altered one at a time, and the first failure stops the loop; the users already
        // unlocked stay altered, since Oracle DDL commits on its own.
        try { 
            for(MgmtCredentials mc:ll)
            {
                String uname = mc.getUserName();
                // The char array is turned into a String because quotedPassword and String.format
                // need text.
                char[] pass = mc.getPass();
                String alterUserStmt = String.format(alterUserStmtTemplate, sqlName(uname),
                        quotedPassword(new String(pass)));
                executeUpdate(alterUserStmt, "Unlocking user " + uname);
            }
        }
        catch (MgmtDBException me)
        {
            throw new MgmtDBException("1006", me);
        }  
    }
    public String getPdbName() throws MgmtDBException
    {
            // Uses pdbQuery; the result is null when no PDB qualifies.
            return getStringFromQuery(pdbQuery, "1102");
        
    }
    // API to create alter user database user info.
    public void alterUserInfo (String containerName, List<MgmtCredentials> ll)
                                           throws MgmtDBException {
        // The container switch must come first so that the ALTER USER statements act on users
        // inside that PDB.
        alterContainer(containerName);
        alterUserInfo(ll);
    }

    /**
     * Switches the session of m_conn to the named container; later statements on this connection
     * run there until the next switch.
     */
    public void alterContainer(String containerName) throws MgmtDBException 
    {
        try { 
           String alterContainerStmt = String.format(alterContainerStmtTemplate, sqlName(containerName));
           executeUpdate(alterContainerStmt);
           Trace.out(15, "Changed container to " + containerName);
           
        }
        catch (MgmtDBException me)
        {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }  
    }
    /* Recreates the given user in the given pdb */
    public boolean resetRepos (String userName, String password, String tablespaceName, String pdbName) throws MgmtDBException
    {
        // Drops the user unconditionally, so the method throws when the user does not exist. It
        // then recreates the user with the given password and tablespace and grants basic
        // privileges, returning true or throwing.
        alterContainer(pdbName);
        try { 
            Trace.out(15, "Dropping User");
            // Drop the user
        
            String dropUserStmt = String.format(dropUserStmtTemplate, sqlName(userName));
            executeUpdate(dropUserStmt);
        
       //Create a new user
             String createUserStmt = String.format(createUserStmtTemplate,
                                                   sqlName(userName),
                                                   quotedPassword(password),
                                                   sqlName(tablespaceName),
                                                   sqlName(tablespaceName));
             executeUpdate(createUserStmt, "Creating User: " + userName);
       
       //Grant privileges to new user
             String grantUserStmt = String.format(grantUserStmtTemplate, sqlName(userName));
             
                executeUpdate(grantUserStmt);
                return true;
           }
        catch (MgmtDBException me)
        {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }
         
    }

    //Method to create the GIMR_PDB_REGISTRY_UPGRADE table and insert its initial record
    
    public void initMigration(String baseVs) throws MgmtDBException
    {
        // CREATE TABLE fails if the table already exists, so this runs only once per PDB. The
        // single row starts with '-' for TO, FROM and mode, baseVs for both CURRENT and NEXT,
        // STATUS 0 and IS_COMPLETED 'Y'.
        executeUpdate(CREATE_MIGRATION_QUERY);
        executeUpdate(GRANT_MIGRATION_TABLE);
        String unknownStr = "-"; 
        insertVersionMigrateRecord(unknownStr, unknownStr, baseVs, baseVs, 0,"Y", unknownStr);
    }

    
    // Method to read the to,from and current migratevs
    public Map<String,String> getVersionInfo(String pdbName) throws MgmtDBException
    {
        // Switches to the PDB and reads the first registry row; the returned map is empty when the
        // table has no rows.
        try {
            alterContainer(pdbName);
            Map<String,String> versionInfoMap = new HashMap<>();
            try (PreparedStatement stmt = m_conn.prepareStatement(QUERY_MIGRATION);
                 ResultSet rs = stmt.executeQuery()) {
            if(rs.next()) 
            {
            // The positions follow QUERY_MIGRATION's select list: 1 TO, 2 CURRENT, 3 NEXT, 4 FROM,
            // 5 IS_COMPLETED, 6 OPERATION_MODE.
            versionInfoMap.put(FROM_VERSION, rs.getString(4));
            versionInfoMap.put(CURRENT_VERSION, rs.getString(2));
            versionInfoMap.put(NEXT_VERSION, rs.getString(3));
            versionInfoMap.put(TO_VERSION, rs.getString(1));
            versionInfoMap.put(COMPLETED_FLAG, rs.getString(5));
            versionInfoMap.put(OPERATION_MODE, rs.getString(6));

             Trace.out(8, "To Version : " + rs.getString(1)
                             + " : Current Version : " + rs.getString(2)
                             + " : Next Version : " + rs.getString(3)
                             + " : From Version : " + rs.getString(4)
                             + " : Completed Flag : " + rs.getString(5)
                             + " : Operation Mode : " + rs.getString(6));
             
               
        }
           
            return versionInfoMap;
            }
        }
        
        
        catch (SQLException me) 
        {
            Trace.out(15, me.getMessage());
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }        
        
        
    }

    public Map<String,String> getCDBVersionInfo() throws MgmtDBException
    {
        try {
            // The CDB registry table is read from the root container, so the session ends up in
            // root afterwards.
            alterContainer(MgmtCommonConstants.ROOT_CONTAINER);
            Map<String,String> versionInfoMap = new HashMap<>();
            try (PreparedStatement stmt = m_conn.prepareStatement(GIMR_CDB_REGISTRY_QUERY);
              ResultSet rs = stmt.executeQuery()) {
             if(rs.next()) 
            {
            versionInfoMap.put(TO_VERSION, rs.getString(1));
            versionInfoMap.put(FROM_VERSION, rs.getString(2));
            versionInfoMap.put(CURRENT_VERSION, rs.getString(3));
            versionInfoMap.put(NEXT_VERSION, rs.getString(4));
            versionInfoMap.put(COMPLETED_FLAG, rs.getString(8));
            versionInfoMap.put(OPERATION_MODE, rs.getString(9));
              
             Trace.out(8, "To Version : " + rs.getString(1)
                             + " : From Version : " + rs.getString(2)
                             + " : Current Version : " + rs.getString(3)
                             + " : Next Version : " + rs.getString(4)
                             + " : Completed Flag : " + rs.getString(8)
                             + " : Operation Mode : " + rs.getString(9));
             
               
        }
           
            return versionInfoMap;
            }
        }
        
      catch (SQLException me) 
        {
            Trace.out(15, me.getMessage());
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }        
        
        
    }
    
    
    /**
     * Switches to the PDB, binds isCompleted and status into FROM_VS_QUERY and puts the first
     * matching row into a map with two entries; the map is empty when no row matches.
     */
    public Map<String,String> getDwgVersion(String pdbName, String isCompleted, String status) throws MgmtDBException
    {
             Map<String, String> dwgVersion = new HashMap<>();
     try {
           alterContainer(pdbName);
              Trace.out(8, "Retrieving from Version upgrade " + FROM_VS_QUERY);
           try (PreparedStatement stmt = prepareBoundStatement(FROM_VS_QUERY, isCompleted, status);
           ResultSet rs = stmt.executeQuery()) {
          
           
           if(rs.next()) {
               dwgVersion.put(FROM_VERSION, rs.getString(1));
               dwgVersion.put(TO_VERSION, rs.getString(2));
               Trace.out(8, "migration set up " + dwgVersion);
               }
           
           return dwgVersion;
           }
       }
           catch (SQLException me) 
        {
            Trace.out(15, me.getMessage());
            MgmtDBException e = new MgmtDBException("1101", me, FacilityList.Mgtca);
                Trace.out(15, e.getMessage());
            throw e;
        }        
       
    }
    
    /**
     * disconnect from MGMTDB
     * @return boolean status of disconnection
     * @throws MgmtDBException
     */
    public boolean disconnect() throws MgmtDBException
    {
        // The null check makes repeated calls harmless, and clearing m_conn means a new connect is
        // needed before further use.
        try
        {

            if (m_conn != null)
            {
                m_conn.close();
                m_conn = null;
            }
            return true;

        } catch (SQLException ea)
        {
            throw new MgmtDBException("1005", ea.getLocalizedMessage(),
                    FacilityList.Mgtca);
        }
    }
    
    /*
     * Determines if mgmtdb is in cdb mode on the environment
     */
    
    public boolean isMgmtdbInCDBMode() throws MgmtDBException
    {
        // True only when the value is exactly "YES".
        String  isCDB = getStringFromQuery(isMgmtdbCDBQuery, "1101");
        return isCDB.equals("YES");
    }

    /**
     * Method to get the users of the PDB that match the given names and are open
     * @param databaseUsers list of user name patterns to check
     * @param pdbName
     * @return
     * @throws MgmtDBException
     */
    public List<String> getUsersToUnlock(List<String>databaseUsers, String pdbName) throws MgmtDBException 
    {
        // Initialize to the empty list - some one might have a query that will never return at least one row.
        List<String> unlockedUsers = new ArrayList<String>();
        // Builds one LIKE term per name joined by OR, e.g. two names give "( USERNAME LIKE ? OR
        // USERNAME LIKE ? )", and binds the names as patterns in list order.
        String users = "";
       
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int count = 0;
        // Switch MDB into the given pdb
        alterContainer(pdbName);
        // The container switch above still takes place even when the list is empty.
        if (databaseUsers.isEmpty()) {
            // Empty list of users to check. Return empty unlocked Users.
            return unlockedUsers;
        }
        for (String user : databaseUsers){
            users += "USERNAME LIKE ?";
            count++;
            // The count keeps a trailing " OR " off the last term.
            if (count != databaseUsers.size())
             {
                 users += " OR ";
             }    
           }
        String usersQuery = String.format(usersQueryTemplate, users);
        try {
            stmt = prepareBoundStatement(usersQuery, databaseUsers.toArray());
            rs = stmt.executeQuery();
            if (rs == null) {
                return unlockedUsers;
            }
            while (rs.next()) {
                String s =  rs.getString(1);
                unlockedUsers.add(s);
                }
           }
           catch (SQLException se)
           {
               throw new MgmtDBException("1101", se, FacilityList.Mgtca);
           }
        finally
        {
            try 
            {
                if (rs != null) 
                {
                    rs.close();
                }
                
                if(stmt != null) 
                {
                    stmt.close();
                }
            }
            catch (SQLException ea)
            {
             throw new MgmtDBException("1101", ea, FacilityList.Mgtca);
            }
                
        }
        return unlockedUsers;
    }
    
    
    /*
     * Method to get the default Tablespace for user on given container
     */
    public String getDefaultTablespace(String fromUser, String pdbName) throws MgmtDBException
    {
        // Switch Contanier to given pdb
        alterContainer(pdbName);
        // Return default tablespace
        return getStringFromQuery(defaultTablespaceQueryTemplate, "1101", fromUser);
    }

    /**
     * Needs fromUser to exist as a schema, else it throws 1140. It drops toUser if present,
     * recreates it in the given tablespace and grants the basic privileges. It works in whatever
     * container the session is in, so callers switch first.
     */
    public void createNewSchema(String fromUser, String toUser, String defaultTableSpaceName, String pdbName) throws MgmtDBException
    {
        if (isSchemaValid(fromUser)) {
            if (isSchemaValid(toUser)) {
               Trace.out(15, "Dropping User");
               String dropUserStmt = String.format(dropUserStmtTemplate, sqlName(toUser));
               executeUpdate(dropUserStmt);
               
            }
            
            //Create a new user
            String tablespace = sqlName(defaultTableSpaceName);
            String createUserStmt = String.format(createUserStmtTemplate,
                                          sqlName(toUser),
                                          quotedPassword(toUser),
                                          tablespace,
                                          tablespace);
            executeUpdate(createUserStmt, "Creating User: " + toUser);
              
            //Grant privileges to new user
            String grantUserStmt = String.format(grantUserStmtTemplate, sqlName(toUser));
            executeUpdate(grantUserStmt);
        }
        else
        {
            Trace.out(15, "Schema " + fromUser + "does not exist");    
            throw new MgmtDBException("1140",FacilityList.Mgtca);
        }    
        
        
    }
     /**
      * Walks every schema the driver's metadata lists and compares names exactly, with case
      * counting, returning on the first match.
      */
     boolean isSchemaValid(String schemaName) throws MgmtDBException 
    {
          try 
          {
              DatabaseMetaData dmd = m_conn.getMetaData();
              
              try (ResultSet rs = dmd.getSchemas()) {
              while (rs.next()) 
                  {
                  String s = rs.getString(1);
                  if (s.equals(schemaName)) 
                     {
                         return true;
                     }
              
               }
              }
           } 
         catch (SQLException e)
         {
             e.printStackTrace();
             throw new MgmtDBException(e);
         }
         return false;
    }
    /*
     * get the names of all pdbs
     */
    public List<String> getPdbNames ()
                                     throws MgmtDBException {
         // Lists all PDB names, seed included. The ResultSet is not closed directly; JDBC closes
         // it when the statement is closed in finally.
         List<String> pdbNames = new ArrayList<String>();
         Statement stmt = null;
         try 
         {
           stmt=m_conn.createStatement();
         ResultSet rs = stmt.executeQuery(pdbsQuery);
         if(rs == null)
         {
             return null;
         }
          while (rs.next()) {
              String pdbName = rs.getString(1);
              pdbNames.add(pdbName);
          }
         }
         catch (SQLException ea)
         {
             throw new MgmtDBException("1102", ea, FacilityList.Mgtca);
         }
         finally
         {
             try
             {
             if (stmt != null )
             {
                 stmt.close();
             }
             }
             catch (SQLException ea)
         {
             throw new MgmtDBException("1102", ea, FacilityList.Mgtca);
         }
         }
        
          
          return pdbNames;
    }

    /*
     * get active session for a pdb
     */
    public int getActiveSessions(String pdbName) throws MgmtDBException
    {
        // Returns the distinct-user count from activeSessionTemplate, or 0 when no row comes back.
        PreparedStatement stmt  = null;
        try 
        {
          stmt = prepareBoundStatement(activeSessionTemplate, pdbName);
        
        
         ResultSet rs = stmt.executeQuery();
         if(rs == null)
         {
             return 0;
         }
         if (rs.next()) {
            return  rs.getInt(1);
        }
        }
        catch (SQLException ea)
        {
            throw new MgmtDBException("1101", ea, FacilityList.Mgtca);
        }
        finally
           {
           try
           {
           if (stmt != null)
           {
             stmt.close();
           }
           }
        catch (SQLException ea)
        {
           throw new MgmtDBException("1101", ea, FacilityList.Mgtca);
        }
      }
        return 0;
         
        
    }
    

    /**
     * Finds the PDB for the client cluster's name and switches to it. It drops the database user
     * if present, recreates it in tablespaceName and grants DBA. Any step's failure is rethrown
     * with id 1101.
     */
    public void createUser(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster,
                       MgmtUser user, String tablespaceName) throws MgmtDBException {

        alterContainer(getPDBNameForCluster(clientCluster.getClusterName()));

        try
        {
            if (isSchemaValid(user.getDatabaseUsername()))
            {
                Trace.out(15, "Dropping User");
                String dropUserStmt = String.format(dropUserStmtTemplate, sqlName(user.getDatabaseUsername()));
                executeUpdate(dropUserStmt);
            }

            String createUserStmt = String.format(createUserStmtTemplate, sqlName(user.getDatabaseUsername()),
                    quotedPassword(user.getDatabaseUsername()), sqlName(tablespaceName), sqlName(tablespaceName));
            executeUpdate(createUserStmt, "Creating User: " + user.getDatabaseUsername());

            String grantUserStmt = String.format(grantUserDBAStmtTemplate, sqlName(user.getDatabaseUsername()));
            executeUpdate(grantUserStmt);
        }
        catch ( MgmtDBException me )
        {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }

    }
    
    /**
     * closes the connection
     */
    public static void closeConnection(Connection conn) {
        // These close helpers accept null and trace errors instead of throwing, so they fit into
        // finally blocks.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e ) {
          Trace.out(12, e.toString());
        }
    }

    /**
     * closes the statement
     */
    public static void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
          Trace.out(12, e.toString());
        }
    }

    /**
     * closes the result set
     */
    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            Trace.out(12, e.toString());
        }
    }
    
    /**
     * Find out the free disk space local to node (ASM and FS)
     * @return int containing free space (MB)
     * @throws MgmtDBException 
     */
    public int getFreeDiskSpace(MgmtServerCluster serverCluster,
                                MgmtClientCluster clientCluster) throws MgmtDBException
    {
        // If V$ASM_CLIENT has no rows, storage is not on ASM and the fixed file-system figure of
        // 40960 MB is returned. Otherwise the FREE_MB values of the disk groups used by clients
        // are summed.
        int freeSpaceOnFS = 0;
        int asmSpace = 0;
        
        Statement stmt = null;
        try {
            stmt = m_conn.createStatement();
            
            ResultSet rs = stmt.executeQuery(getASMClientStmt);
            if  (rs == null) {
                throw new MgmtDBException("1101", FacilityList.Mgtca);
            }
            if ( !(rs.next()) )
            {
                // ASM isnt being used, get free space from FS
                freeSpaceOnFS = getFreeSpaceOnFS(serverCluster, clientCluster);
                return freeSpaceOnFS;
            }
            else
            {
                // ASM is being used to store data
                rs = stmt.executeQuery(getFreeSpaceStmt);
                if  (rs == null) {
                    throw new MgmtDBException("1101", FacilityList.Mgtca);
                }
                if (rs.next())
                {
                    asmSpace = rs.getInt(1);
                    return asmSpace;
                }
                else 
                {
                    freeSpaceOnFS = getFreeSpaceOnFS(serverCluster, clientCluster);
                    return freeSpaceOnFS;
                }
            }   
        }
        catch (SQLException ea)
        {
            throw new MgmtDBException("1101", ea.getLocalizedMessage(), 
                                      FacilityList.Mgtca);
        } 
        finally
        {
            try {
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (SQLException ea)
            {
                throw new MgmtDBException("1101", ea.getLocalizedMessage(),
                                          FacilityList.Mgtca);
            }
        }
        

    }
    
    /** 
     * Get the free space on File System
     * @return the default free space (MB)
     */
    private int getFreeSpaceOnFS(MgmtServerCluster serverCluster, MgmtClientCluster clientCluster)
                                throws MgmtDBException
    {
        
        // Returns DEFAULT_FREE_SPACE_FS whatever the cluster arguments are.
        return DEFAULT_FREE_SPACE_FS;
    }
    
    /** Change the value of the given parameter in the SPFILE
     * @param param
     * @param value
     * @throws MgmtDBException - Exception on SQL level
     */
    public void changeParamValue(MgmtGIMRInstanceResizeParams param,
                                 Object value) throws MgmtDBException
    {
        // Both branches build the same ALTER SYSTEM ... SCOPE = SPFILE text from parameterName and
        // value.toString(); the SGA_TARGET branch also traces the statement. The change applies at
        // the next instance start.
        try {
            String alterParamStmt = null;
            if (param == MgmtGIMRInstanceResizeParams.SGA_TARGET )
            {
                alterParamStmt = String.format(alterSGATargetStmtTemplate, 
                                               param.parameterName, 
                                               value.toString());
                Trace.out(15, "SGA statement: " + alterParamStmt);
            }
            else
            {
                alterParamStmt = String.format(alterParamSPFileStmtTemplate,
                        param.parameterName,
                        value.toString());
                
            }
            executeUpdate(alterParamStmt);
        } catch (MgmtDBException me)
            {
                me.printStackTrace();
                throw new MgmtDBException("1196",
                                          me, FacilityList.Mgtca);
            }
    }
    
   /**
    *  Get the value of given parameter
    * @param param
    * @return value for given param
    * @throws MgmtDBException
    */
    public Object getParamValue(MgmtGIMRInstanceResizeParams param)
            throws MgmtDBException {
        Statement stmt = null;
        try {
            // Reads V$PARAMETER.VALUE and converts it to Long when the parameter's data type is
            // Long, or to Integer otherwise; a missing row throws 1195.
            stmt = m_conn.createStatement();

            String getParamStmt = String.format(getParamStmtTemplate, param.parameterName);
            ResultSet rs = stmt.executeQuery(getParamStmt);
            if (rs == null) {
                throw new MgmtDBException("1195", FacilityList.Mgtca);
            }

            if (rs.next()) {
                if (param.getDataType() == Long.class) {
                    return rs.getLong(1);
                } else {
                    return rs.getInt(1);
                }
            } else {
                throw new MgmtDBException("1195", FacilityList.Mgtca);
            }
        } catch (SQLException ea) {
            throw new MgmtDBException("1195", ea.getLocalizedMessage(),
                    FacilityList.Mgtca);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ea) {
                throw new MgmtDBException("1195", ea.getLocalizedMessage(),
                        FacilityList.Mgtca);
            }
        }
    }
    
    /*
     * MDB populator API's
     */
    
    /**
     * Method to check the existence of view pertaining to cluster properties view.
     * @return - true or false depending on whether the cluster properties view exists.
     * @throws MgmtDBException 
     */
    public boolean cluRepPropsViewExists() throws MgmtDBException
    {
        // count(*) always returns one row, so unboxing the result is safe here.
        return (getIntegerFromQuery(CLUREP_PROPS_VIEW_EXISTS, "1101") > 0);
    }
    
    /**
     * Method to check the existence of migrate table.
     * @return - true or false depending on whether migrate table exists.
     * @throws MgmtDBException 
     */
    public boolean migrateRegistryExists() throws MgmtDBException
    {
        return (getIntegerFromQuery(MIGRATE_REGISTRY_TABLE_EXISTS, "1101") > 0);
    }
    
    /*
     * Method to check if the cdb registry table exists and has a row in it.
     */
    public boolean cdbRegistryExists() throws MgmtDBException {
        // The && short-circuits, so the row count runs only when the table exists; querying a
        // table that is not there would raise an error.
        return (getIntegerFromQuery(CDB_REGISTRY_TABLE_EXISTS, "1101") > 0) && (getIntegerFromQuery(CDB_REGISTRY_TABLE_ROWCOUNT, "1101") > 0);
    }
    
    // Get the PDB name from the cluster name in MDB.
    public String getPDBNameForCluster(String clusterName) throws MgmtDBException
    {
        // Returns the first column of the first matching row, or null when no cluster matches.
        return getStringFromQuery(CLUREP_PROPS_PDB_BY_CLUSTER_QUERY, "1101", clusterName);

    }

    // Get the cluster version (from MDB) for the given cluster.
    public String getVersionForCluster(String clusterName) throws MgmtDBException
    {

        // Returns "" when the view does not exist yet and null when the view exists but no cluster
        // matches the name.
        if (cluRepPropsViewExists()) {
            return getColumnFromQuery(CLUREP_PROPS_PDB_BY_CLUSTER_QUERY, "1101", String.class,
                    MgmtPdbToCluMap.ClusterProperties.CLUSTER_VERSION.name(), clusterName);
        } else {
            // Cluster properties view does not exist yet
            return "";
        }
    }

    /**
     * Method to get PDB_CLUSTER map from for the MDB.
     * @param isServerCluster
     */
    public Map<String, Map<ClusterProperties, String>> getCluRepPropsMap(boolean isServerCluster)
            throws MgmtDBException {

        // Builds one property map per row, keyed by upper-case cluster name, which is the same
        // form the UPPER comparison in CLUREP_PROPS_PDB_BY_CLUSTER_QUERY uses. Two rows with the
        // same cluster name in different letter case share a key, and the later row wins.
        Map<String, Map<ClusterProperties, String>> pdbMap = new HashMap<>();

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = m_conn.createStatement();

            String query = (isServerCluster) ?
                    CLUREP_PROPS_MAP_QUERY :
                    CLUREP_PROPS_MAP_QUERY_MC;
            rs = stmt.executeQuery(query);
            if (rs == null) {
                throw new MgmtDBException("1101", FacilityList.Mgtca);
            }
            while (rs.next()) {
                Map<ClusterProperties, String> record = new HashMap<>();
                record.put(MgmtPdbToCluMap.ClusterProperties.PDB_NAME,
                        rs.getString(ClusterProperties.PDB_NAME.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.CLUSTER_NAME,
                        rs.getString(ClusterProperties.CLUSTER_NAME.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.CLUSTER_GUID,
                        rs.getString(ClusterProperties.CLUSTER_GUID.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.CLUSTER_VERSION,
                        rs.getString(ClusterProperties.CLUSTER_VERSION.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.DEPLOYED,
                        rs.getString(ClusterProperties.DEPLOYED.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.MARKED_FOR_DELETION,
                        rs.getString(ClusterProperties.MARKED_FOR_DELETION.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.CLUSTER_CLASSIFICATION,
                        rs.getString(ClusterProperties.CLUSTER_CLASSIFICATION.name()));
                record.put(MgmtPdbToCluMap.ClusterProperties.ACTIVE_SESSIONS,
                        rs.getString(ClusterProperties.ACTIVE_SESSIONS.name()));
                String openMode = null, restricted = null;
                // The member-cluster query has no OPEN_MODE or RESTRICTED columns, so those
                // entries are stored as null rather than read.
                if(isServerCluster) {
                    openMode = rs.getString(ClusterProperties.OPEN_MODE.name());
                    restricted = rs.getString(ClusterProperties.RESTRICTED.name());
                }
                record.put(MgmtPdbToCluMap.ClusterProperties.OPEN_MODE, openMode);
                record.put(MgmtPdbToCluMap.ClusterProperties.RESTRICTED, restricted);

                pdbMap.put(rs.getString(ClusterProperties.CLUSTER_NAME.name()).toUpperCase(), record);
            }

        } catch (SQLException e) {
            throw new MgmtDBException("1101", FacilityList.Mgtca);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                throw new MgmtDBException("1101", e, FacilityList.Mgtca);
            }
        }
        return pdbMap;
    }

    /**
     * Method to insert a new record in cluster properties table.
     * @param pdbName
     * @param clusterName
     * @param clusterGuid
     * @param clusterVersion
     * @throws MgmtDBException
     */
    public void insertCluRepPropsRecord(String pdbName, String clusterName, String clusterGuid,
                                     String clusterVersion)
            throws MgmtDBException
    {
        try {
            // With a null trace message the full statement is traced and the original SQLException
            // is kept inside the wrapper.
            executeUpdate(INSERT_CLUREP_PROPS_STMT, null,
                    pdbName, clusterName, clusterGuid, clusterVersion);
        }
        catch (MgmtDBException me)
        {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }

    }

    /**
     * Method to update the cluster version of the cluster
     * @param pdbName
     * @param clusterVersion
     * @throws MgmtDBException
     */
    public void updateClusterVersion(String pdbName, String clusterVersion)
            throws MgmtDBException
    {
        try {
            // Binds the version first and the PDB name second, matching UPDATE_CLUREP_PROPS_STMT.
            executeUpdate(UPDATE_CLUREP_PROPS_STMT, null,
                    clusterVersion, pdbName);
        }
        catch (MgmtDBException me)
        {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }
    }

    /*
     * Method to query the current size of the gimr in mgmtdb
     */
    public String getGIMRSize() throws MgmtDBException {
        // The size in MB, returned as text from the query's first column.
        return getStringFromQuery(RETRIEVE_GIMR_SIZE, "1101");
    }
    
    /*
     * Insert the data into migrate table
     */
    
 public void insertVersionMigrateRecord(String toVersion, String fromVersion,
                                             String currentSrcVersion,
                                             String currentTgtVersion,
                                             int status, String completed, 
                                             String operationMode) throws MgmtDBException {
        try {
            // currentSrcVersion fills CURRENT_VERSION and currentTgtVersion fills NEXT_VERSION,
            // following the column order of INSERT_MIGRATION_QUERY.
            executeUpdate(INSERT_MIGRATION_QUERY, null,
                    toVersion, currentSrcVersion, currentTgtVersion, fromVersion,
                                              status, completed, operationMode);
        }
        catch (MgmtDBException me)
        {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }
    }


/**
 * The table has to be made writable before the update and read only again afterwards, since the
 * update cannot run while it is read only.
 */
public void updateMigrateRecord() throws MgmtDBException, SQLException {
    try {
        setRegistryTableUpdateMode(true);
        executeUpdate(UPDATE_MIGRATION_QUERY);
        setRegistryTableUpdateMode(false);
    } catch (MgmtDBException me) {
        throw new MgmtDBException("1101", me, FacilityList.Mgtca);
    }
}

/**
 * Resets every registry row to the new TO and FROM versions and mode with STATUS 0 and
 * IS_COMPLETED 'N', making the table writable only around the update.
 */
public void initMigrateRecord(String toVersion, String fromVersion, 
                               String operationMode)
         throws MgmtDBException, SQLException
   {
    try 
        {
        setRegistryTableUpdateMode(true);
        executeUpdate(INIT_MIGRATION_QUERY, null, toVersion, fromVersion, operationMode);
        setRegistryTableUpdateMode(false);
    } catch (MgmtDBException me) {
        throw new MgmtDBException("1101", me, FacilityList.Mgtca);
    }
   }
    /**
     * Method to delete the given PDB record from cluster properties table
     * @param pdbName
     */
    public void deleteCluRepPropsRecord(String pdbName) throws MgmtDBException
    {
        // Any failure is traced and not rethrown, so deleting a missing or locked record does not
        // stop the caller.
        try {
            executeUpdate(DELETE_CLUREP_PROPS_STMT, null, pdbName);
        }
        catch (MgmtDBException me)
        {
            // Ok if we could not delete a record
            Trace.out(15, "Error deleting record " + me.getMessage());
        }
    }

    /**
     * Method to generate unique PDB name.
     * @param isDSC
     * @return - PDB name created based on sequence from MDB
     */
    public String getPDBNameFromSeq(boolean isDSC) throws MgmtDBException {

        // Draws PDB_ID_SEQ values until neither GIMR_DSCREP_n nor GIMR_CLUREP_n exists among the
        // current PDBs, then formats the chosen template. For example, if the sequence gives 7 and
        // GIMR_CLUREP_7 exists, 8 is drawn next. Both prefixes are checked so the two kinds never
        // share a number.
        String dscTemplate = "GIMR_DSCREP_%s";
        String cluTemplate = "GIMR_CLUREP_%s";
        String pdbTemplate = isDSC ? dscTemplate : cluTemplate;
        
        // Find next unique GIMR_ seqeunce
        List<String> pdbNames = getPdbNames();
        
       
        String pdbSeq = "";
        do {
            pdbSeq = getStringFromQuery(GET_NEXT_PDB_ID, "1101");
        } while (pdbNames.contains(String.format(dscTemplate, pdbSeq)) ||
                 pdbNames.contains(String.format(cluTemplate, pdbSeq)));

        return String.format(pdbTemplate, pdbSeq);
    }

    /**
     * Marks cluster properties as deployed for the given GUID.
     * @param clusterGUID
     */
    public void markClusterDeployed(String clusterGUID) throws MgmtDBException {
        // BITAND(PROPERTIES, 1) = 0 makes the update add the bit only once: PROPERTIES 4 becomes
        // 5, and a second call finds BITAND(5, 1) = 1 and changes nothing.
        try {
            String updateStmt = String.format(SET_CLUSTERPROPS_STMT,
                    clusterPropsBit.DEPLOYED.position());
            executeUpdate(updateStmt, null, clusterGUID);
        } catch (MgmtDBException me) {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }
    }

    /**
     * Marks cluster properites as DE_CONFIGURED for the given GUID.
     * @param clusterGUID
     */
    public void markClusterDeleted(String clusterGUID) throws MgmtDBException {
        // Sets the DECONFIGURED bit (2) in the same add-once way as markClusterDeployed.
        try {
            String updateStmt = String.format(SET_CLUSTERPROPS_STMT,
                    clusterPropsBit.DECONFIGURED.position());
            executeUpdate(updateStmt, null, clusterGUID);
        } catch (MgmtDBException me) {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }
    }

    /**
     * Gets the resource scale factor from the global parameters.
     * @return
     * @throws MgmtDBException
     */
    public double getResourceScaleFactor() throws MgmtDBException {
        // A SQL error returns DEFAULT_RESOURCE_SCALE_FACTOR, but an empty result throws 1101; the
        // query's own clamping keeps the value between 0.2 and 0.8.
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = m_conn.createStatement();
            rs = stmt.executeQuery(getResourceScaleFactorQuery);
            if (rs == null) {
                throw new MgmtDBException("1101", FacilityList.Mgtca);
            }
            if (rs.next()) {
                return Double.parseDouble(rs.getString(1));
            } else {
                // Should never happen
                throw new MgmtDBException("1101", FacilityList.Mgtca);
            }
        } catch (SQLException e) {
            // return default scale factor
            return DEFAULT_RESOURCE_SCALE_FACTOR;

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                throw new MgmtDBException("1101", e, FacilityList.Mgtca);
            }
        }
    }

    /**
     * Gets the PDB resize unit from the global parameters.
     * @return
     * @throws MgmtDBException
     */
    public int getPDBResizeUnit() throws MgmtDBException {
        // A SQL error returns DEFAULT_RESIZE_PDB_UNIT, while an empty result, such as from an
        // empty parameter table, throws 1101.
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = m_conn.createStatement();
            rs = stmt.executeQuery(getResizePDBUnitQuery);
            if (rs == null) {
                throw new MgmtDBException("1101", FacilityList.Mgtca);
            }
            if (rs.next()) {
                return Integer.parseInt(rs.getString(1));
            } else {
                // Should never happen
                throw new MgmtDBException("1101", FacilityList.Mgtca);
            }
        } catch (SQLException e) {
            // return default resize unit
            return DEFAULT_RESIZE_PDB_UNIT;

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                throw new MgmtDBException("1101", e, FacilityList.Mgtca);
            }
        }
    }

    /**
     * Sets the CLUSTER_CLSSIFICATION property of given cluster.
     * @param clusterGUID
     * @param clusterClass
     * @throws MgmtDBException
     */
    public void setClusterClassProp(String clusterGUID,
                                    ClusterClassification clusterClass) throws MgmtDBException {
        // Maps the domain, member and standalone classifications to bits 4, 8 and 16 and adds the
        // bit in the add-once way. Several classification bits can end up set together, because
        // this method never clears the others.
        String position = "";
        if (clusterClass.equals(ClusterClassification.DOMAIN_CLUSTER)) {
            position = clusterPropsBit.DSC_CLASSIFICATION.position();
        } else if (clusterClass.equals(ClusterClassification.MEMBER_CLUSTER)) {
            position = clusterPropsBit.MC_CLASSIFICATION.position();
        } else if (clusterClass.equals(ClusterClassification.STANDALONE_CLUSTER)) {
            position = clusterPropsBit.STANDALONE_CLASSIFICATION.position();
        }
        Trace.out(8, "Cluster Classification for cluster: " +
                clusterGUID + " is " + clusterClass);

        executeUpdate(String.format(SET_CLUSTERPROPS_STMT, position), null, clusterGUID);
    }

    /**
     * method to insert or update PDB_SPECIFIC and GLOBAL parameters
     * (in GIMR_GLOBAL_PARAMS_TBL and GIMR_PDB_PARAMS_TBL)
     * @param isGlobal - if you want to insert or update a row in
     * GIMR_GLOBAL_PARAMS_TBL, then set this to true.
     * Otherwise, the default location is GIMR_PDB_PARAMS_TBL, set this as false
     */
    public void insertOrUpdateGimrParams(String paramName, String paramValue,
                                         String paramType, boolean isGlobal)
            throws MgmtDBException {
        // isGlobal picks the global or the PDB parameter table for all three statements together,
        // so the existence check and the write always hit the same table.
        String paramTableExists = (isGlobal) ? GIMR_GLOBAL_PARAM_EXISTS :
                GIMR_PDB_PARAM_EXISTS;
        String paramTableUpdate = (isGlobal) ? UPDATE_GIMR_GLOBAL_PARAMS_TBL_STMT :
                UPDATE_GIMR_PDB_PARAMS_TBL_STMT;
        String paramTableInsert = (isGlobal) ? INSERT_GIMR_GLOBAL_PARAMS_TBL_STMT :
                INSERT_GIMR_PDB_PARAMS_TBL_STMT;

        Integer count = getIntegerFromQuery(paramTableExists, "1101", paramName);

        // The UPDATE binds value, type, then name, while the INSERT binds name, value, type.
        if (count > 0) {
            // Param already exists, update it: the UPDATE binds value, type, then name
            executeUpdate(paramTableUpdate, null, paramValue, paramType, paramName);
        } else {
            // param does not exist, insert it
            executeUpdate(paramTableInsert, null, paramName, paramValue, paramType);
        }
    }
    
    // Migration status updates

    public void updateCDBMigrateRecord(int status) throws MgmtDBException {
        // Any status other than INITIAL_STATE is ORed into the stored value, so bits only build
        // up: stored 3 with new 4 gives 7. INITIAL_STATE skips the read, which makes the stored
        // value exactly INITIAL_STATE's own value.
        int oldStatus = 0;       
        if (status != MgmtuaConstants.MigrateStatus.INITIAL_STATE.value())
        {
                oldStatus = getIntegerFromQuery(GIMR_CDB_REGISTRY_STATUS, "1101");
        }
        int newStatus = (oldStatus | status);
        Trace.out(8, "status: " + status);
        String updateStmt = String.format(UPDATE_GIMR_CDB_REGISTRY_UPGRADE_STATUS, newStatus);
        executeUpdate(updateStmt);
    }

    /**
     * Passes the enum's numeric value to the int overload, tracing its name first.
     */
    public void updateCDBMigrateRecord(MgmtuaConstants.MigrateStatus status) throws MgmtDBException {
        Trace.out(8, "status: " + status.name());
        updateCDBMigrateRecord(status.value());
    }


    /**
     * Binds the message and refreshes TIMESTAMP on every row.
     */
    public void updateCDBMigrateRecord(String message) throws MgmtDBException {
        executeUpdate(UPDATE_GIMR_CDB_REGISTRY_UPGRADE_MESSAGE, null, message);
    }
   
    /**
     * Marks the CDB migration complete and resets STATUS to 0, which clears any bits that the int
     * overload had set.
     */
    public void updateCDBMigrateRecord() throws MgmtDBException {
        try {
            executeUpdate(UPDATE_GIMR_CDB_REGISTRY_UPGRADE_COMPLETED);
        } catch (MgmtDBException me) {
            throw new MgmtDBException("1101", me, FacilityList.Mgtca);
        }
    }

    /**
     * Starts a new CDB migration cycle: it sets the versions and mode and sets IS_COMPLETED back
     * to 'N'; STATUS is left as it was.
     */
    public void updateCDBMigrateRecord(String toVersion, String fromVersion, String operationMode)
         throws MgmtDBException
   {
    try 
        {
        executeUpdate(UPDATE_GIMR_CDB_REGISTRY_UPGRADE_VERSIONS, null, toVersion, fromVersion, operationMode);
    } catch (MgmtDBException me) {
        throw new MgmtDBException("1101", me, FacilityList.Mgtca);
    }
   }
    public String getPDBsNotOpen()
                                     throws MgmtDBException {
         // Returns the names joined by ", ", e.g. A and B give "A, B", or null when every non-seed
         // PDB is open READ WRITE. The substring removes the trailing ", " added after the last
         // name.
         String pdbNames = "";
         try (Statement stmt = m_conn.createStatement()) {
             try (ResultSet rs = stmt.executeQuery(PDBS_NOT_OPEN))  {
                 if(rs == null) {
                     return null;
                 }
                 if (!rs.next()) {
                     return null;
                     }
                 do {
                      String pdbName = rs.getString(1);
                      pdbNames += pdbName + ", ";
                      }
                 while (rs.next());
             }
         }
         catch (SQLException ea)
         {
             throw new MgmtDBException("1101", ea, FacilityList.Mgtca);
         }
             return pdbNames.substring(0, (pdbNames.length() -2));
    }
    
    // TURN_ON_SUPPRESS_ERRORS 
    public void turnOnSupressErrors()
                                     throws MgmtDBException {
             // Runs the ALTER SESSION command in TURN_ON_SUPPRESS_ERRORS on the current session
             // only.
             executeUpdate(TURN_ON_SUPPRESS_ERRORS);                          
    }
    
    /**
     * True only when every bit of status is set: status 6 against stored 7 gives 6 & 7 = 6, true;
     * against stored 5 it gives 4, false.
     */
    public boolean isStatusBitOn(MgmtuaConstants.MigrateStatus status) throws MgmtDBException {
       int currentStatus = getIntegerFromQuery(GIMR_CDB_REGISTRY_STATUS, "1101");
       return (status.value() & currentStatus) == status.value();
    }
    public void initCDBRegistry(String version)
            throws MgmtDBException {
       
            try {
                String unknownStr = "-"; 
                // The values follow the MERGE column order TO, CURRENT, NEXT, FROM, STATUS,
                // MESSAGE, IS_COMPLETED, OPERATION_MODE; STATUS is bound as the string "0".
                String[] params = {unknownStr, version, version, unknownStr, "0", "", "Y", unknownStr};
                // The same values fill both the update and the insert part of the merge
                Object[] both = Stream.of(params, params).flatMap(Stream::of).toArray(String[]::new);
                executeUpdate(MERGE_GIMR_CDB_REGISTRY_UPGRADE, null, both);
            } catch (MgmtDBException me) {
                throw new MgmtDBException("1101", me, FacilityList.Mgtca);
            }
    }

}
