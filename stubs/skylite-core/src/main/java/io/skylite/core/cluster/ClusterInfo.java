// Stand-in for the host server's class: disk usage per node and shard sizes keyed [index][shard][p|r].
package io.skylite.core.cluster;

import java.util.Map;

public class ClusterInfo {

    private final Map<String, DiskUsage> leastAvailableDiskUsages;
    private final Map<String, Long> shardSizes;

    public ClusterInfo(Map<String, DiskUsage> leastAvailableDiskUsages, Map<String, Long> shardSizes) {
        this.leastAvailableDiskUsages = Map.copyOf(leastAvailableDiskUsages);
        this.shardSizes = Map.copyOf(shardSizes);
    }

    public Map<String, DiskUsage> getNodeLeastAvailableDiskUsages() {
        return leastAvailableDiskUsages;
    }

    public Map<String, Long> getShardSizes() {
        return shardSizes;
    }
}
