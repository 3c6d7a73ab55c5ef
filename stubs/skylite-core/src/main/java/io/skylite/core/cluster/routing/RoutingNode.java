// Stand-in for the host server's class: the shard copies on one node.
package io.skylite.core.cluster.routing;

import io.skylite.core.index.shard.ShardId;

import java.util.Iterator;
import java.util.List;

public class RoutingNode implements Iterable<ShardRouting> {

    private final String nodeId;
    private final List<ShardRouting> shards;

    public RoutingNode(String nodeId, List<ShardRouting> shards) {
        this.nodeId = nodeId;
        this.shards = List.copyOf(shards);
    }

    public String nodeId() {
        return nodeId;
    }

    public int size() {
        return shards.size();
    }

    public ShardRouting getByShardId(ShardId shardId) {
        for (ShardRouting shard : shards) {
            if (shard.shardId().equals(shardId)) {
                return shard;
            }
        }
        return null;
    }

    @Override
    public Iterator<ShardRouting> iterator() {
        return shards.iterator();
    }
}
