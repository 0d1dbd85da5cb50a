/* Stand-in for the cluster software's resource names, which cannot be had here. */
package oracle.cluster.impl.crs;

public enum ResourceLiterals
{
    MGMTLSNR
}
