package io.obronor.autoscale.safety.drain;

import io.skylite.common.action.ActionListener;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsAction;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.ClusterInfoService;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.routing.RoutingNode;
import io.skylite.core.cluster.routing.RoutingNodes;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Coordinates graceful node drain operations on a Obronor cluster.
 * <p>
 * Uses the shard allocation filtering exclude setting
 * ({@code cluster.routing.allocation.exclude._name}) to relocate shards
 * away from a target node before decommissioning it.
 */
public class DrainCoordinator {

    private final Client client;
    private final ClusterInfoService clusterInfoService;

    @Inject
    public DrainCoordinator(Client client, ClusterInfoService clusterInfoService) {
        this.client = Objects.requireNonNull(client);
        this.clusterInfoService = Objects.requireNonNull(clusterInfoService);
    }

    /**
     * Begin draining a node by adding it to the shard allocation exclude list.
     *
     * @param node         the node to drain
     * @param clusterState current cluster state (used to read existing exclusions)
     * @param listener     called with a drain operation ID on success
     */
    public void startDrain(DiscoveryNode node, ClusterState clusterState, ActionListener<String> listener) {
        // A fresh random id per call; it is not stored here, so the caller must keep it to track
        // progress.
        String drainId = UUID.randomUUID().toString();

        // Read existing exclusions to append (not replace)
        String currentExclusions = clusterState.metadata().transientSettings()
                .get("cluster.routing.allocation.exclude._name", "");
        String newExclusions;
        // An empty setting yields just the node name; otherwise the name is appended, e.g. "a,b"
        // becomes "a,b,c". A name already listed is appended again.
        if (currentExclusions.isEmpty()) {
            newExclusions = node.getName();
        } else {
            newExclusions = currentExclusions + "," + node.getName();
        }

        ClusterUpdateSettingsRequest settingsRequest = new ClusterUpdateSettingsRequest();
        // Only transient settings are read and written here, so exclusions held in persistent
        // settings are neither seen nor kept in this value.
        settingsRequest.transientSettings(
                Settings.builder()
                        .put("cluster.routing.allocation.exclude._name", newExclusions)
                        .build()
        );

        client.execute(ClusterUpdateSettingsAction.INSTANCE, settingsRequest, new ActionListener<ClusterUpdateSettingsResponse>() {
            @Override
            public void onResponse(ClusterUpdateSettingsResponse response) {
                // A non-acknowledged update is reported as a failure, and the drain id is handed
                // out only on acknowledgement.
                if (response.isAcknowledged()) {
                    listener.onResponse(drainId);
                } else {
                    listener.onFailure(new IllegalStateException("Cluster settings update was not acknowledged"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Query the progress of an ongoing drain by counting shards still on the node.
     *
     * @param drainId      the drain operation ID
     * @param nodeId       the node being drained
     * @param clusterState current cluster state
     * @param drainStartTime epoch millis when drain was started
     * @return current drain status
     */
    public DrainStatus getProgress(String drainId, String nodeId, ClusterState clusterState, long drainStartTime) {
        // Check if the node is still in the cluster
        if (clusterState.nodes().get(nodeId) == null) {
            // Node is no longer in the cluster
            return new DrainStatus(
                    drainId, nodeId, DrainPhase.FAILED,
                    0, 0, ByteSizeValue.ZERO,
                    TimeValue.timeValueMillis(System.currentTimeMillis() - drainStartTime),
                    TimeValue.ZERO
            );
        }

        RoutingNodes routingNodes = clusterState.getRoutingNodes();
        RoutingNode routingNode = routingNodes.node(nodeId);

        // No shards left on a node that is still present means the drain finished.
        if (routingNode == null || routingNode.size() == 0) {
            // All shards relocated -- drain complete
            long elapsed = System.currentTimeMillis() - drainStartTime;
            return new DrainStatus(
                    drainId, nodeId, DrainPhase.DRAINED,
                    0, 0, ByteSizeValue.ZERO,
                    TimeValue.timeValueMillis(elapsed),
                    TimeValue.ZERO
            );
        }

        // Count remaining shards and relocating shards
        int shardsRemaining = routingNode.size();
        int shardsRelocating = 0;
        long bytesRemainingToRelocate = 0;

        ClusterInfo clusterInfo = clusterInfoService.getClusterInfo();
        // Missing cluster info or sizes fall back to an empty map, so byte totals become 0 rather
        // than failing.
        Map<String, Long> shardSizes = clusterInfo != null && clusterInfo.getShardSizes() != null
                ? clusterInfo.getShardSizes()
                : Map.of();

        for (ShardRouting shard : routingNode) {
            if (shard.relocating()) {
                shardsRelocating++;
            }
            // Estimate bytes remaining from shard sizes
            String shardKey = String.format(Locale.ROOT, "[%s][%d]", shard.getIndexName(), shard.getId());
            // Tries the primary size first and falls back to the replica size, whatever role this
            // copy has.
            Long shardSize = shardSizes.get(shardKey + "[p]");
            if (shardSize == null) {
                shardSize = shardSizes.get(shardKey + "[r]");
            }
            if (shardSize != null) {
                bytesRemainingToRelocate += shardSize;
            }
        }

        long elapsed = System.currentTimeMillis() - drainStartTime;
        // With no shard moving yet, the node is taken to still be waiting for the exclusion to
        // take effect.
        DrainPhase phase = shardsRelocating > 0 ? DrainPhase.RELOCATING : DrainPhase.EXCLUDING;

        // Fixed estimate of the time remaining
        TimeValue estimatedRemaining = TimeValue.timeValueMinutes(5);

        // Shards remaining is passed for both count arguments of the status.
        return new DrainStatus(
                drainId, nodeId, phase,
                shardsRemaining, shardsRemaining,
                new ByteSizeValue(bytesRemainingToRelocate),
                TimeValue.timeValueMillis(elapsed),
                estimatedRemaining
        );
    }

    /**
     * Cancel an ongoing drain by removing the node from the exclude list.
     *
     * @param node         the node being drained
     * @param clusterState current cluster state
     * @param listener     called with whether the settings update was acknowledged
     */
    public void cancelDrain(DiscoveryNode node, ClusterState clusterState, ActionListener<Boolean> listener) {
        String currentExclusions = clusterState.metadata().transientSettings()
                .get("cluster.routing.allocation.exclude._name", "");

        // Only the exact trimmed name is removed; other entries are kept in their order, spaces
        // after commas are dropped, and empty entries are removed.
        String newExclusions = removeNodeFromExclusions(currentExclusions, node.getName());

        ClusterUpdateSettingsRequest settingsRequest = new ClusterUpdateSettingsRequest();
        settingsRequest.transientSettings(
                Settings.builder()
                        .put("cluster.routing.allocation.exclude._name", newExclusions)
                        .build()
        );

        client.execute(ClusterUpdateSettingsAction.INSTANCE, settingsRequest, new ActionListener<ClusterUpdateSettingsResponse>() {
            @Override
            public void onResponse(ClusterUpdateSettingsResponse response) {
                // Reports false when the update was not acknowledged, rather than failing as
                // startDrain does.
                listener.onResponse(response.isAcknowledged());
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Build a relocation plan that shows what shards would move off a node.
     *
     * @param node         the node to drain
     * @param clusterState current cluster state
     * @return the relocation plan
     */
    public RelocationPlan buildRelocationPlan(DiscoveryNode node, ClusterState clusterState) {
        RoutingNodes routingNodes = clusterState.getRoutingNodes();
        RoutingNode routingNode = routingNodes.node(node.getId());

        ClusterInfo clusterInfo = clusterInfoService.getClusterInfo();
        Map<String, Long> shardSizes = clusterInfo != null && clusterInfo.getShardSizes() != null
                ? clusterInfo.getShardSizes()
                : Map.of();

        List<RelocationPlan.ShardMove> moves = new ArrayList<>();
        long totalBytes = 0;

        // An unknown node yields an empty plan with zero moves and zero bytes.
        if (routingNode != null) {
            // Collect shards sorted replicas first, primaries last, then by size ascending
            List<ShardRouting> shards = new ArrayList<>();
            for (ShardRouting shard : routingNode) {
                shards.add(shard);
            }
            // Replicas come before primaries, and within each group smaller shards come first; a
            // missing size counts as 0.
            shards.sort(Comparator
                    .comparing(ShardRouting::primary)  // false (replica) < true (primary)
                    .thenComparingLong(shard -> {
                        String key = String.format(Locale.ROOT, "[%s][%d]", shard.getIndexName(), shard.getId());
                        // Unlike getProgress, the size key is matched to this copy's own role,
                        // with no fallback to the other role.
                        Long size = shardSizes.get(key + (shard.primary() ? "[p]" : "[r]"));
                        return size != null ? size : 0L;
                    }));

            for (ShardRouting shard : shards) {
                String shardKey = String.format(Locale.ROOT, "[%s][%d]", shard.getIndexName(), shard.getId());
                Long size = shardSizes.get(shardKey + (shard.primary() ? "[p]" : "[r]"));
                long shardSize = size != null ? size : 0L;
                totalBytes += shardSize;

                moves.add(new RelocationPlan.ShardMove(
                        shard.shardId(),
                        shard.primary(),
                        node,
                        new ByteSizeValue(shardSize)
                ));
            }
        }

        // A new id unrelated to any id returned by startDrain.
        String drainId = UUID.randomUUID().toString();

        return new RelocationPlan(
                drainId, node, moves,
                TimeValue.timeValueMinutes(5),
                moves.size(),
                new ByteSizeValue(totalBytes)
        );
    }

    /**
     * Remove a node name from a comma-separated exclusion list.
     */
    private String removeNodeFromExclusions(String exclusions, String nodeName) {
        // A null or empty list yields an empty string, which clears the exclusion setting when
        // written.
        if (exclusions == null || exclusions.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        String[] parts = exclusions.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty() && !trimmed.equals(nodeName)) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(trimmed);
            }
        }
        return result.toString();
    }
}
