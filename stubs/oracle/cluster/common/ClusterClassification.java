/* Stand-in for the cluster software's cluster classifications, which cannot be had here. */
package oracle.cluster.common;

public enum ClusterClassification
{
    STANDALONE_CLUSTER,
    DOMAIN_CLUSTER,
    MEMBER_CLUSTER
}
