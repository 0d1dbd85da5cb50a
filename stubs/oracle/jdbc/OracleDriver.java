/*
 * Stand-in for the JDBC driver of the management database, which cannot be had here: every
 * jdbc:oracle: URL reaches the one database of the stand-in (MgmtdbSession), whatever address it
 * names; the service it names chooses the container. A logon with internal_logon=SYSDBA needs no
 * password.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        return acceptsURL(url) ? MgmtdbSession.open(url, info) : null;
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
