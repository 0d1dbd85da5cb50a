/*
 * Stand-in for the cluster software's home utilities, which cannot be had here: they need the CRS
 * home, the system property crs.home, and the alert log is log/alert.log under it.
 */
package oracle.ops.mgmt.has;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Util
{
    private final String m_crsHome;

    public Util() throws UtilException
    {
        m_crsHome = System.getProperty("crs.home");
        if (m_crsHome == null)
        {
            throw new UtilException("crs.home is not set");
        }
    }

    public String getCRSHome() throws UtilException
    {
        return m_crsHome;
    }

    public void writeToAlertLog(int messageId, String message) throws UtilException
    {
        try
        {
            Path alertLog = Paths.get(getCRSHome(), "log", "alert.log");
            Files.createDirectories(alertLog.getParent());
            Files.write(alertLog, (messageId + ": " + message + System.lineSeparator())
                        .getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            throw new UtilException(e.getMessage());
        }
    }
}
