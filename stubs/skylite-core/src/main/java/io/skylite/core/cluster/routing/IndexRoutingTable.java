// Stand-in for the host server's class: the shards of one index, by shard number.
package io.skylite.core.cluster.routing;

import java.util.Map;

public class IndexRoutingTable {

    private final Map<Integer, IndexShardRoutingTable> shards;

    public IndexRoutingTable(Map<Integer, IndexShardRoutingTable> shards) {
        this.shards = Map.copyOf(shards);
    }

    public Map<Integer, IndexShardRoutingTable> shards() {
        return shards;
    }
}
