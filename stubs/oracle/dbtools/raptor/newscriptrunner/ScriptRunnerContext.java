/*
 * Stand-in for the SQL script runner's context, which cannot be had here: the connection the
 * commands run over, the substitution variables (&1, &2 ...) and the properties through which
 * the runner reports an error.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext
{
    private final Map<String, String> m_map = new HashMap<>();
    private final Map<String, Object> m_properties = new HashMap<>();
    Connection m_currentConnection;

    public void setBaseConnection(Connection conn)
    {
        m_currentConnection = conn;
    }

    public void setCurrentConnection(Connection conn)
    {
        m_currentConnection = conn;
    }

    public Map<String, String> getMap()
    {
        return m_map;
    }

    public Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public void putProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }
}
