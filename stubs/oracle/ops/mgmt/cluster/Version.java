/*
 * Stand-in for the cluster software's Version, which cannot be had here: new Version() is the
 * software version that the system property crs.version gives.
 */
package oracle.ops.mgmt.cluster;

public class Version
{
    private final String m_version;

    public Version()
    {
        this(System.getProperty("crs.version"));
    }

    protected Version(String version)
    {
        m_version = version;
    }

    @Override
    public String toString()
    {
        return m_version;
    }
}
