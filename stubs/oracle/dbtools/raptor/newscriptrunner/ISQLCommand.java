/* Stand-in for the SQL script runner's command, which cannot be had here: one statement of a script. */
package oracle.dbtools.raptor.newscriptrunner;

public class ISQLCommand
{
    private String m_sql;

    ISQLCommand(String sql)
    {
        m_sql = sql;
    }

    public String getSql()
    {
        return m_sql;
    }

    public void setSql(String sql)
    {
        m_sql = sql;
    }
}
