/* Stand-in for the cluster software's cluster health service (CHA) resource, which cannot be had here. */
package oracle.cluster.cha;

import oracle.cluster.util.AlreadyRunningException;

public class CHA
{
    private boolean m_running = false;

    CHA()
    {
    }

    public synchronized void start() throws AlreadyRunningException, CHAException
    {
        if (m_running)
        {
            throw new AlreadyRunningException("Resource ora.chad is already running");
        }
        m_running = true;
    }
}
