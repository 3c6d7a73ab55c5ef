/*
 * Counts open, unprotected indexes whose replica count exceeds a configured minimum and reports
 * them as a scale-down opportunity. evaluate walks every index in the cluster metadata and skips
 * protected names, closed indexes, indexes without a routing table and indexes with any shard
 * relocating or initializing. Each remaining index above min_replicas becomes an IndexAction
 * targeting that minimum. Only the number of such actions reaches the result, whose node count
 * stays at the current policy size.
 */
package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderContext;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.obronor.autoscale.capacity.AutoscaleDeciderService;
import io.obronor.autoscale.capacity.AutoscaleResources;
import io.obronor.autoscale.capacity.ScaleDirection;
import io.obronor.autoscale.capacity.ScalePriority;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.routing.IndexRoutingTable;
import io.skylite.core.cluster.routing.IndexShardRoutingTable;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IdleIndexDecider implements AutoscaleDeciderService {

    public static final String NAME = "idle_index";

    public static final Setting<Integer> MIN_REPLICAS =
            Setting.intSetting("min_replicas", 0, 0, Setting.Property.NodeScope);

    // Comma-separated list of index names or prefix patterns ending in "*".
    public static final Setting<String> PROTECTED_PATTERN =
            Setting.simpleString("protected_pattern", ".obronor-*,system-*", Setting.Property.NodeScope);

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
        ClusterState clusterState = context.clusterState();
        Settings settings = context.deciderSettings();

        // Absent settings fall back to their defaults: min_replicas 0, and the patterns
        // ".obronor-*" and "system-*".
        final int minReplicas = MIN_REPLICAS.exists(settings) ? MIN_REPLICAS.get(settings) : MIN_REPLICAS.getDefault(Settings.EMPTY);
        final String protectedPattern = PROTECTED_PATTERN.exists(settings) ? PROTECTED_PATTERN.get(settings) : PROTECTED_PATTERN.getDefault(Settings.EMPTY);
        // Splitting keeps empty or space-padded entries; isProtected trims each one and skips
        // those left empty.
        final String[] protectedPatterns = protectedPattern.split(",");

        List<IndexAction> recommendations = new ArrayList<>();

        for (Map.Entry<String, IndexMetadata> entry : clusterState.metadata().indices().entrySet()) {
            String indexName = entry.getKey();
            IndexMetadata indexMeta = entry.getValue();

            if (isProtected(indexName, protectedPatterns)) {
                continue;
            }
            if (indexMeta.getState() == IndexMetadata.State.CLOSE) {
                continue;
            }

            int currentReplicas = indexMeta.getNumberOfReplicas();

            IndexRoutingTable indexRouting = clusterState.routingTable().index(indexName);
            if (indexRouting == null) {
                continue;
            }

            // The inner break ends the scan of one shard table and the outer break ends the whole
            // index as soon as a moving shard is found; such an index is left alone this round.
            boolean hasActiveOps = false;
            for (IndexShardRoutingTable shardTable : indexRouting.shards().values()) {
                for (ShardRouting shard : shardTable.shards()) {
                    if (shard.relocating() || shard.initializing()) {
                        hasActiveOps = true;
                        break;
                    }
                }
                if (hasActiveOps) break;
            }
            if (hasActiveOps) {
                continue;
            }

            // Example: an index with 2 replicas and min_replicas 0 yields REDUCE_REPLICAS from 2
            // to 0; an index already at or below the minimum adds nothing.
            if (currentReplicas > minReplicas) {
                recommendations.add(new IndexAction(indexName, IndexAction.Type.REDUCE_REPLICAS, currentReplicas, minReplicas));
            }
        }

        // With no eligible index the result carries no capacity.
        if (recommendations.isEmpty()) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        // The requested node count stays at the current policy size; the DOWN direction with
        // OPTIMIZATION priority comes only from the replica count.
        return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
            new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, context.policyNodes().size()),
            AutoscaleResources.ZERO,
            ScaleDirection.DOWN,
            ScalePriority.OPTIMIZATION,
            String.format(Locale.ROOT, "%d indexes eligible for replica reduction (to min_replicas=%d)",
                recommendations.size(), minReplicas)
        ));
    }

    @Override
    public List<Setting<?>> deciderSettings() {
        return List.of(MIN_REPLICAS, PROTECTED_PATTERN);
    }

    @Override
    public boolean appliesTo(Set<NodeRole> roles) {
        return roles.stream().anyMatch(r -> r.roleName().startsWith("data"));
    }

    /**
     * Patterns ending in "*" match by prefix and the rest by exact name: "system-*" protects
     * "system-logs", while "audit" protects only an index named exactly "audit". A lone "*" leaves
     * an empty prefix and so matches every index.
     */
    private boolean isProtected(String indexName, String[] patterns) {
        for (String pattern : patterns) {
            pattern = pattern.trim();
            if (pattern.isEmpty()) continue;
            if (pattern.endsWith("*")) {
                String prefix = pattern.substring(0, pattern.length() - 1);
                if (indexName.startsWith(prefix)) return true;
            } else {
                if (indexName.equals(pattern)) return true;
            }
        }
        return false;
    }
}
