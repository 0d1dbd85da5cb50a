/*
 * Stand-in for the cluster software's tracing, which cannot be had here: once configured and
 * enabled, each line is appended with its level to the trace file, which is created with the
 * permissions set before. There is no native layer, so its switches change nothing.
 */
package oracle.ops.mgmt.trace;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class Trace
{
    private static boolean s_enabled = false;
    private static String s_filePerm = "0640";
    private static int s_level = 0;
    private static PrintWriter s_out = null;

    public static synchronized void out(int level, String message)
    {
        if (s_enabled && s_out != null)
        {
            s_out.println("[" + level + "] " + message);
            s_out.flush();
        }
    }

    public static void out(String message)
    {
        out(s_level, message);
    }

    public static void traceEnabled(boolean enabled)
    {
        s_enabled = enabled;
    }

    public static void setTraceFilePerm(String octalMode)
    {
        s_filePerm = octalMode;
    }

    public static void setTraceLevel(int level)
    {
        s_level = level;
    }

    public static void JNITraceEnabled(boolean enabled)
    {
    }

    public static void nativeCRSTraceEnabled(boolean enabled)
    {
    }

    public static void nativeCSSTraceEnabled(boolean enabled)
    {
    }

    public static void nativeTraceEnabled(boolean enabled)
    {
    }

    /**
     * The stand-in always appends to the file; the options of the cluster software's own tracing
     * (the output's other targets and form) have no part here.
     * @return true once lines go to the trace file, false when it cannot be opened
     */
    public static synchronized boolean configure(boolean option1, boolean option2,
                                                 boolean option3, boolean option4,
                                                 String traceFile, boolean option5,
                                                 boolean option6)
    {
        try
        {
            Path file = Paths.get(traceFile);
            if (!Files.exists(file))
            {
                Files.createFile(file);
            }
            Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
            int mode = Integer.parseInt(s_filePerm, 8);
            PosixFilePermission[] all = PosixFilePermission.values();
            for (int i = 0; i < all.length; i++)
            {
                if ((mode & (0400 >> i)) != 0)
                {
                    perms.add(all[i]);
                }
            }
            Files.setPosixFilePermissions(file, perms);
            if (s_out != null)
            {
                s_out.close();
            }
            s_out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                                                            StandardOpenOption.APPEND));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
