package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderContext;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.obronor.autoscale.capacity.AutoscaleDeciderService;
import io.obronor.autoscale.capacity.AutoscaleResources;
import io.obronor.autoscale.capacity.ScaleDirection;
import io.obronor.autoscale.capacity.ScalePriority;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.routing.RoutingNode;
import io.skylite.core.cluster.routing.RoutingNodes;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.opensearch.indices.ShardLimitValidator;

/**
 * Checks if the policy has enough data-serving nodes for the number of
 * shards in the cluster, given a per-node shard limit. Scales up if undersized,
 * down to the required node count plus a buffer if oversized.
 */
public class ShardBalanceDecider implements AutoscaleDeciderService {

    public static final String NAME = "shard_balance";

    public static final Setting<Integer> MAX_SHARDS_PER_NODE = Setting.intSetting(
        "max_shards_per_node", 1000, 0, Setting.Property.NodeScope);

    /**
     * How many extra data nodes to keep warm beyond the minimum required.
     */
    public static final Setting<Integer> NODE_BUFFER = Setting.intSetting(
        "node_buffer", 1, 0, Setting.Property.NodeScope);

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
        ClusterState clusterState = context.clusterState();
        Set<DiscoveryNode> policyNodes = context.policyNodes();
        Settings settings = context.deciderSettings();

        // Without a decider-level limit, fall back to the cluster-wide
        // per-node shard limit from the cluster metadata settings.
        int maxShardsPerNode = MAX_SHARDS_PER_NODE.exists(settings) ?
            MAX_SHARDS_PER_NODE.get(settings) :
            ShardLimitValidator.SETTING_CLUSTER_MAX_SHARDS_PER_NODE.get(clusterState.metadata().settings());

        int nodeBuffer = NODE_BUFFER.exists(settings) ?
            NODE_BUFFER.get(settings) : NODE_BUFFER.getDefault(Settings.EMPTY);

        // A limit of 0 disables this decider.
        if (maxShardsPerNode == 0) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        if (policyNodes.isEmpty()) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        RoutingNodes routingNodes = clusterState.getRoutingNodes();
        int totalShards = 0;
        int maxShardsOnNode = 0;

        for (DiscoveryNode node : policyNodes) {
            RoutingNode routingNode = routingNodes.node(node.getId());
            if (routingNode != null) {
                // RoutingNode.size() counts every shard copy on the node, so primaries and
                // replicas both count toward the limit.
                int nodeShards = routingNode.size();
                totalShards += nodeShards;
                maxShardsOnNode = Math.max(maxShardsOnNode, nodeShards);
            }
        }

        // Count unassigned primary/replica shards that currently have no home
        // (they aren't counted on any node above, so they'd be invisible to the count below).
        totalShards += routingNodes.unassigned().size();

        int currentNodes = policyNodes.size();
        // For example, 2500 shards with a limit of 1000 give ceil(2.5) = 3 nodes. The floor of 1
        // covers an empty cluster, where the division would give 0.
        int minNodesForShards = (int) Math.ceil((double) totalShards / maxShardsPerNode);
        minNodesForShards = Math.max(1, minNodesForShards);

        // An undersized tier is scaled straight up to the minimum node count, not by one node at a
        // time, and at CRITICAL priority.
        if (currentNodes < minNodesForShards) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, minNodesForShards),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.CRITICAL,
                String.format(Locale.ROOT,
                    "%d shards require at least %d nodes (max %d shards/node); only %d nodes available",
                    totalShards, minNodesForShards, maxShardsPerNode, currentNodes)
            ));
        }

        // Scale-down only when there is spare headroom beyond the required nodes
        // plus the configured buffer. Never recommend dropping below 1 data node.
        if (currentNodes > minNodesForShards + nodeBuffer && currentNodes > 1) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, minNodesForShards + nodeBuffer),
                AutoscaleResources.ZERO,
                ScaleDirection.DOWN,
                ScalePriority.OPTIMIZATION,
                String.format(Locale.ROOT,
                    "%d shards need %d nodes (max %d/node + %d buffer); %d nodes available",
                    totalShards, minNodesForShards, maxShardsPerNode, nodeBuffer, currentNodes)
            ));
        }

        // The last number in this message is the largest shard count on any single node, not the
        // configured per-node limit.
        return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
            new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, currentNodes),
            AutoscaleResources.ZERO,
            ScaleDirection.STEADY,
            ScalePriority.OPTIMIZATION,
            String.format(Locale.ROOT,
                "%d shards across %d nodes (max %d/node); balanced",
                totalShards, currentNodes, maxShardsOnNode)
        ));
    }

    @Override
    public List<Setting<?>> deciderSettings() {
        return List.of(MAX_SHARDS_PER_NODE, NODE_BUFFER);
    }

    @Override
    public boolean appliesTo(Set<NodeRole> roles) {
        return roles.stream().anyMatch(r -> r.roleName().startsWith("data"));
    }
}
