/*
 * Stand-in for the data source of the management database's JDBC driver, which cannot be had
 * here: it logs on through the OracleDriver stand-in as the user and password set.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

public class OracleDataSource
{
    private final Properties m_info = new Properties();
    private String m_url;

    public void setUser(String user)
    {
        m_info.setProperty("user", user);
    }

    public void setPassword(String password)
    {
        m_info.setProperty("password", password);
    }

    public void setURL(String url)
    {
        m_url = url;
    }

    public Connection getConnection() throws SQLException
    {
        Connection conn = new OracleDriver().connect(m_url, m_info);
        if (conn == null)
        {
            throw new SQLException("Invalid URL: " + m_url);
        }
        return conn;
    }
}
