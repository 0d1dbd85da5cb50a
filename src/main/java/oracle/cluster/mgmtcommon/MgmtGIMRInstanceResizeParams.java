package oracle.cluster.mgmtcommon;

/**
 * The instance parameters of the management database that are changed when it is resized.
 */
public enum MgmtGIMRInstanceResizeParams
{
    SGA_TARGET("sga_target", Long.class),
    CPU_COUNT("cpu_count", Integer.class);

    public final String parameterName;
    private final Class<? extends Number> m_dataType;

    private MgmtGIMRInstanceResizeParams(String parameterName, Class<? extends Number> dataType)
    {
        this.parameterName = parameterName;
        m_dataType = dataType;
    }

    /**
     * @return the type of the parameter's value: Long or Integer
     */
    public Class<? extends Number> getDataType()
    {
        return m_dataType;
    }
}
