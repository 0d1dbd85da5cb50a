/*
 * Stand-in for the SQL script runner, which cannot be had here. It substitutes &1, &2 ... from
 * the context's map, runs each statement over the context's current connection and writes it, as
 * the script gives it, with its outcome to the output stream. '@path' runs that script, a leading '?' standing for the CRS
 * home (the system property crs.home). A failing statement is not thrown: it sets the context
 * properties sqldev.error (TRUE) and sqldev.last.err.message.forsqlcode.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptRunner
{
    private static final Pattern SUBSTITUTION = Pattern.compile("&&?(\\w+)");

    private final ScriptRunnerContext m_context;
    private PrintStream m_out;

    public ScriptRunner(Connection conn, OutputStream out, ScriptRunnerContext context)
    {
        m_context = context;
        m_context.setCurrentConnection(conn);
        setOut(out == null ? OutputStream.nullOutputStream() : out);
    }

    public void setPrintComments(boolean printComments)
    {
        // the parser leaves comments out, so there are none to print
    }

    public void setOut(OutputStream out)
    {
        m_out = new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    public ScriptRunnerContext getScriptRunnerContext()
    {
        return m_context;
    }

    public void run(ISQLCommand cmd)
    {
        Matcher m = SUBSTITUTION.matcher(cmd.getSql());
        StringBuffer sql = new StringBuffer();
        while (m.find())
        {
            String value = m_context.getMap().get(m.group(1));
            m.appendReplacement(sql, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sql);
        m_out.println("SQL> " + cmd.getSql());
        try
        {
            if (sql.charAt(0) == '@')
            {
                runScript(sql.substring(1).trim());
            }
            else
            {
                try (Statement stmt = m_context.m_currentConnection.createStatement())
                {
                    stmt.execute(sql.toString());
                }
                m_out.println("Done.");
            }
        }
        catch (SQLException | IOException e)
        {
            m_out.println("Error: " + e.getMessage());
            m_context.putProperty("sqldev.error", Boolean.TRUE);
            m_context.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
        }
    }

    private void runScript(String path) throws IOException
    {
        if (path.startsWith("?"))
        {
            path = System.getProperty("crs.home") + path.substring(1);
        }
        try (InputStreamReader reader =
                 new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))
        {
            ScriptParser parser = new ScriptParser(reader);
            ISQLCommand cmd;
            while ((cmd = parser.next()) != null)
            {
                run(cmd);
            }
        }
    }
}
