/* Stand-in for the cluster software's listener resource, which cannot be had here. */
package oracle.cluster.nodeapps;

public class Listener
{
    private final String m_addressList;

    Listener(String addressList)
    {
        m_addressList = addressList;
    }

    public String getTNSAddressList()
    {
        return m_addressList;
    }
}
