// Stand-in for the host server's class: an immutable snapshot of the cluster.
package io.skylite.core.cluster.state;

import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.routing.RoutingNodes;
import io.skylite.core.cluster.routing.RoutingTable;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterState {

    private final DiscoveryNodes nodes;
    private final Metadata metadata;
    private final RoutingTable routingTable;
    private final ClusterBlocks blocks;
    private final Map<String, Object> customs;
    private RoutingNodes routingNodes;

    private ClusterState(Builder builder) {
        this.nodes = builder.nodes;
        this.metadata = builder.metadata;
        this.routingTable = builder.routingTable;
        this.blocks = builder.blocks;
        this.customs = Map.copyOf(builder.customs);
    }

    public DiscoveryNodes nodes() {
        return nodes;
    }

    public Metadata metadata() {
        return metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public RoutingTable routingTable() {
        return routingTable;
    }

    public synchronized RoutingNodes getRoutingNodes() {
        if (routingNodes == null) {
            routingNodes = new RoutingNodes(routingTable, nodes);
        }
        return routingNodes;
    }

    public ClusterBlocks blocks() {
        return blocks;
    }

    @SuppressWarnings("unchecked")
    public <T> T custom(String type) {
        return (T) customs.get(type);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ClusterState state) {
        Builder builder = new Builder();
        builder.nodes = state.nodes;
        builder.metadata = state.metadata;
        builder.routingTable = state.routingTable;
        builder.blocks = state.blocks;
        builder.customs.putAll(state.customs);
        return builder;
    }

    public static class Builder {
        private DiscoveryNodes nodes;
        private Metadata metadata = Metadata.builder().build();
        private RoutingTable routingTable;
        private ClusterBlocks blocks = ClusterBlocks.EMPTY;
        private final Map<String, Object> customs = new LinkedHashMap<>();

        public Builder nodes(DiscoveryNodes nodes) {
            this.nodes = nodes;
            return this;
        }

        public Builder metadata(Metadata.Builder metadata) {
            this.metadata = metadata.build();
            return this;
        }

        public Builder routingTable(RoutingTable routingTable) {
            this.routingTable = routingTable;
            return this;
        }

        public Builder blocks(ClusterBlocks blocks) {
            this.blocks = blocks;
            return this;
        }

        public Builder putCustom(String type, Object custom) {
            customs.put(type, custom);
            return this;
        }

        public ClusterState build() {
            return new ClusterState(this);
        }
    }
}
