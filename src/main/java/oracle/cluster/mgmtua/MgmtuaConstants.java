package oracle.cluster.mgmtua;

/**
 * Constants of the management database upgrade.
 */
public class MgmtuaConstants
{
    /**
     * Bits of the STATUS column of the CDB upgrade registry.
     */
    public enum MigrateStatus
    {
        INITIAL_STATE(0);

        private final int m_value;

        private MigrateStatus(int value)
        {
            m_value = value;
        }

        public int value()
        {
            return m_value;
        }
    }
}
