// Stand-in for the host server's class: the copies of one shard.
package io.skylite.core.cluster.routing;

import java.util.List;

public class IndexShardRoutingTable {

    private final List<ShardRouting> shards;

    public IndexShardRoutingTable(List<ShardRouting> shards) {
        this.shards = List.copyOf(shards);
    }

    public List<ShardRouting> shards() {
        return shards;
    }
}
