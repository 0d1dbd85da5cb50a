/*
 * Stand-in for the SQL script runner's parser, which cannot be had here: a statement ends in ';'
 * at the end of a line, or before a line holding only '/'; an '@file' line is a command of its
 * own; blank lines and '--' or 'REM' comments are skipped.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ScriptParser
{
    private final BufferedReader m_reader;

    public ScriptParser(Reader reader)
    {
        m_reader = new BufferedReader(reader);
    }

    /**
     * @return the next command, or null at the end of the script
     */
    public ISQLCommand next() throws IOException
    {
        StringBuilder sql = new StringBuilder();
        String line;
        while ((line = m_reader.readLine()) != null)
        {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.toUpperCase().matches("REM(ARK)?(\\s.*)?"))
            {
                continue;
            }
            if (trimmed.equals("/"))
            {
                if (sql.length() > 0)
                {
                    return new ISQLCommand(sql.toString().trim());
                }
                continue;
            }
            if (sql.length() == 0 && trimmed.startsWith("@"))
            {
                return new ISQLCommand(trimmed);
            }
            if (trimmed.endsWith(";"))
            {
                sql.append(line, 0, line.lastIndexOf(';'));
                return new ISQLCommand(sql.toString().trim());
            }
            sql.append(line).append('\n');
        }
        return (sql.length() == 0) ? null : new ISQLCommand(sql.toString().trim());
    }
}
