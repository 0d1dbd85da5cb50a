package oracle.cluster.mgmtcommon;

/**
 * The database users of the management database.
 */
public enum MgmtUser
{
    PCMRADMIN_USER("PCMRADMIN"),
    CHM_USER("CHM"),
    CHA_USER("CHA"),
    CALOG_USER("CALOG"),
    QOS_USER("QOS"),
    PCMRPATCH_USER("PCMRPATCH");

    private final String m_databaseUsername;

    private MgmtUser(String databaseUsername)
    {
        m_databaseUsername = databaseUsername;
    }

    /**
     * @return the user's name in the database
     */
    public String getDatabaseUsername()
    {
        return m_databaseUsername;
    }
}
