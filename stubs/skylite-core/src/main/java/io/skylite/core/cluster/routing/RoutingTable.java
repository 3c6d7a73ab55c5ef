// Stand-in for the host server's class: every shard copy of the cluster, grouped by index and shard.
package io.skylite.core.cluster.routing;

import io.skylite.core.index.Index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RoutingTable {

    private final List<ShardRouting> allShards;
    private final Map<String, IndexRoutingTable> indices = new LinkedHashMap<>();

    public RoutingTable(List<ShardRouting> allShards) {
        this.allShards = List.copyOf(allShards);
        Map<String, Map<Integer, List<ShardRouting>>> grouped = new LinkedHashMap<>();
        for (ShardRouting shard : allShards) {
            grouped.computeIfAbsent(shard.getIndexName(), k -> new TreeMap<>())
                .computeIfAbsent(shard.getId(), k -> new ArrayList<>()).add(shard);
        }
        grouped.forEach((index, shards) -> {
            Map<Integer, IndexShardRoutingTable> tables = new LinkedHashMap<>();
            shards.forEach((id, copies) -> tables.put(id, new IndexShardRoutingTable(copies)));
            indices.put(index, new IndexRoutingTable(tables));
        });
    }

    public IndexRoutingTable index(String indexName) {
        return indices.get(indexName);
    }

    public IndexRoutingTable index(Index index) {
        return indices.get(index.getName());
    }

    public List<ShardRouting> allShards() {
        return allShards;
    }
}
