/*
 * Stand-in for the cluster software's native system layer, which cannot be had here: the
 * platform is told from the running JVM.
 */
package oracle.ops.mgmt.nativesystem;

import java.io.File;

public class SystemFactory
{
    public NativeSystem CreateSystem()
    {
        return new NativeSystem();
    }

    public static class NativeSystem
    {
        public boolean isUnixSystem()
        {
            return File.separatorChar == '/';
        }
    }
}
