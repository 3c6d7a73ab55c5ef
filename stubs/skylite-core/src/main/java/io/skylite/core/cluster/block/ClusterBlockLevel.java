// Stand-in for the host server's enum: what a cluster block stops.
package io.skylite.core.cluster.block;

public enum ClusterBlockLevel {
    METADATA_READ, METADATA_WRITE
}
