/*
 * Stand-in for the cluster health service's log handler, which cannot be had here: it appends
 * each record it is given to its file.
 */
package oracle.cha.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class CHALogHandler extends StreamHandler
{
    private CHALogHandler(String file) throws IOException
    {
        super(new FileOutputStream(file, true), new SimpleFormatter());
    }

    public static Handler newInstance(String file, boolean option) throws IOException
    {
        return new CHALogHandler(file);
    }

    @Override
    public synchronized void publish(LogRecord record)
    {
        super.publish(record);
        flush();
    }
}
