/*
 * Stand-in for the cluster software's list of message facilities, which cannot be had here:
 * each facility names the resource bundle that holds its texts.
 */
package oracle.ops.mgmt.nls;

public class MessageBundleList
{
    public enum FacilityList
    {
        Mgtca("oracle.cluster.mgmtcommon.Mgtca");

        final String m_bundleName;

        private FacilityList(String bundleName)
        {
            m_bundleName = bundleName;
        }
    }
}
