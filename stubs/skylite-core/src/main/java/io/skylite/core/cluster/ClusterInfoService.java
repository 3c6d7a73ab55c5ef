// Stand-in for the host server's interface: the latest disk usage and shard sizes.
package io.skylite.core.cluster;

public interface ClusterInfoService {

    ClusterInfo getClusterInfo();
}
