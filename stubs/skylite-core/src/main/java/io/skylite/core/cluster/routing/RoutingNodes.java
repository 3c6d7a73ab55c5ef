// Stand-in for the host server's class: shard copies per data node, and the unassigned ones.
package io.skylite.core.cluster.routing;

import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.DiscoveryNodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoutingNodes implements Iterable<RoutingNode> {

    private final Map<String, RoutingNode> nodes = new LinkedHashMap<>();
    private final UnassignedShards unassigned;

    public RoutingNodes(RoutingTable routingTable, DiscoveryNodes discoveryNodes) {
        Map<String, List<ShardRouting>> byNode = new LinkedHashMap<>();
        for (DiscoveryNode node : discoveryNodes.getDataNodes().values()) {
            byNode.put(node.getId(), new ArrayList<>());
        }
        List<ShardRouting> unassignedShards = new ArrayList<>();
        for (ShardRouting shard : routingTable.allShards()) {
            if (shard.unassigned()) {
                unassignedShards.add(shard);
            } else {
                byNode.computeIfAbsent(shard.currentNodeId(), k -> new ArrayList<>()).add(shard);
            }
        }
        byNode.forEach((id, shards) -> nodes.put(id, new RoutingNode(id, shards)));
        this.unassigned = new UnassignedShards(unassignedShards);
    }

    public RoutingNode node(String nodeId) {
        return nodes.get(nodeId);
    }

    public int size() {
        return nodes.size();
    }

    public UnassignedShards unassigned() {
        return unassigned;
    }

    @Override
    public Iterator<RoutingNode> iterator() {
        return nodes.values().iterator();
    }

    /** The shard copies that are on no node. */
    public static class UnassignedShards {
        private final List<ShardRouting> shards;

        UnassignedShards(List<ShardRouting> shards) {
            this.shards = List.copyOf(shards);
        }

        public int size() {
            return shards.size();
        }

        public UnassignedIterator iterator() {
            return new UnassignedIterator(shards.iterator());
        }

        public static class UnassignedIterator implements Iterator<ShardRouting> {
            private final Iterator<ShardRouting> delegate;

            UnassignedIterator(Iterator<ShardRouting> delegate) {
                this.delegate = delegate;
            }

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public ShardRouting next() {
                return delegate.next();
            }
        }
    }
}
