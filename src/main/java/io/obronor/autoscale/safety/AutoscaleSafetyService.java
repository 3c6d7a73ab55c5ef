package io.obronor.autoscale.safety;

import io.obronor.autoscale.safety.drain.DrainLeaseService;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.cluster.SnapshotsInProgress;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.routing.IndexRoutingTable;
import io.skylite.core.cluster.routing.IndexShardRoutingTable;
import io.skylite.core.cluster.routing.RoutingNode;
import io.skylite.core.cluster.routing.RoutingNodes;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.Index;
import io.skylite.core.index.shard.ShardId;

import java.util.Map;

/**
 * Core safety validation for autoscale operations on Obronor clusters.
 * <p>
 * Inspects {@link ClusterState}, in-progress snapshots and shard relocations
 * to determine whether a given autoscale action is safe, unsafe, or should wait.
 * <p>
 * Safety checks issue WAIT verdicts when conditions are transient. Only
 * structurally incorrect operations (e.g. targeting system indices, or
 * draining the cluster-manager or a node holding the only copy of a primary)
 * yield UNSAFE verdicts.
 */
public class AutoscaleSafetyService {

    /**
     * Key under which the cluster state stores in-progress snapshots; all three checks read it,
     * and a missing entry (null) is treated as "no snapshots running".
     */
    private static final String SNAPSHOTS_CUSTOM = "snapshots";

    public AutoscaleSafetyService() {
    }

    /**
     * Checks whether reducing the replica count of the given index is safe.
     *
     * @param clusterState   current cluster state
     * @param index          target index
     * @param targetReplicas desired replica count (0..N)
     * @return a verdict indicating safety
     */
    public SafetyVerdict canReduceReplicas(ClusterState clusterState, Index index, int targetReplicas) {
        // System indices (prefixed with '.' or 'system-') are never safe to modify
        if (index.getName().startsWith(".") || index.getName().startsWith("system-")) {
            // Checked first, so a system index is refused even while a snapshot or relocation
            // would otherwise yield WAIT.
            return new SafetyVerdict.Unsafe(
                    "Cannot reduce replicas on system index [" + index.getName() + "]"
            );
        }

        // Check for in-progress snapshots on this index
        SnapshotsInProgress snapshots = clusterState.custom(SNAPSHOTS_CUSTOM);
        if (snapshots != null) {
            for (SnapshotsInProgress.Entry entry : snapshots.entries()) {
                // Only shard snapshots still active on this index block the change; finished or
                // inactive shard entries, and snapshots of other indices, are ignored.
                for (Map.Entry<ShardId, SnapshotsInProgress.ShardSnapshotStatus> shardEntry : entry.shards().entrySet()) {
                    if (shardEntry.getKey().getIndex().equals(index) && shardEntry.getValue().isActive()) {
                        return new SafetyVerdict.Wait(
                                "Snapshot in progress on index [" + index.getName() + "]",
                                TimeValue.timeValueMinutes(2)
                        );
                    }
                }
            }
        }

        // Dropping to 0 replicas must wait for relocating or initializing shards to settle
        if (targetReplicas == 0) {
            // A null routing table for the index means there are no shards to wait on, so the
            // check falls through to Safe.
            IndexRoutingTable indexRouting = clusterState.routingTable().index(index);
            if (indexRouting != null) {
                for (IndexShardRoutingTable shardTable : indexRouting.shards().values()) {
                    for (ShardRouting shard : shardTable.shards()) {
                        // Only a drop to zero replicas waits on moving shards; reducing to one or
                        // more replicas skips this scan.
                        if (shard.relocating() || shard.initializing()) {
                            return new SafetyVerdict.Wait(
                                    "Active shard operations in progress on index [" + index.getName() + "]",
                                    TimeValue.timeValueMinutes(1)
                            );
                        }
                    }
                }
            }
        }

        return new SafetyVerdict.Safe();
    }

    /**
     * Checks whether draining (decommissioning) a node is safe.
     *
     * @param clusterState current cluster state
     * @param node         the node to drain
     * @return a verdict indicating safety
     */
    public SafetyVerdict canDrainNode(ClusterState clusterState, DiscoveryNode node) {
        // Cannot drain the cluster-manager node
        String clusterManagerId = clusterState.nodes().getClusterManagerNodeId();
        // Compared by node id, so a node that is not the current cluster-manager passes even if it
        // is eligible for the role.
        if (node.getId().equals(clusterManagerId)) {
            return new SafetyVerdict.Unsafe("Cannot drain the active cluster-manager node");
        }

        // An active drain lease means some external reader depends on shard
        // copies held here. Wait for the lease to expire or be released rather
        // than draining under it.
        if (DrainLeaseService.hasActiveLease(node.getId(), clusterState)) {
            // Checked before the shard scan, so a covered node waits even when it holds no shards.
            return new SafetyVerdict.Wait(
                    "Node holds an active drain lease (in use by an external reader); wait for lease expiry or release",
                    TimeValue.timeValueSeconds(30)
            );
        }

        // Check for active primary shards on this node
        RoutingNodes routingNodes = clusterState.getRoutingNodes();
        RoutingNode routingNode = routingNodes.node(node.getId());

        // An empty or unknown node returns Safe before the snapshot check, so draining an empty
        // node never waits on snapshots.
        if (routingNode == null || routingNode.size() == 0) {
            // No shards on the node -- safe to drain
            return new SafetyVerdict.Safe();
        }

        // Any in-progress snapshot blocks draining
        SnapshotsInProgress snapshots = clusterState.custom(SNAPSHOTS_CUSTOM);
        // Unlike the index checks, any snapshot entry in the cluster blocks draining, whatever its
        // index or shard state.
        if (snapshots != null && !snapshots.entries().isEmpty()) {
            return new SafetyVerdict.Wait(
                    "Snapshot in progress; wait for completion before draining",
                    TimeValue.timeValueMinutes(2)
            );
        }

        // Check that all primary shards on this node have active copies elsewhere
        for (ShardRouting shard : routingNode) {
            if (shard.primary()) {
                // Look for an active copy on another node
                boolean hasReplicaElsewhere = false;
                // Any active copy of the same shard id on another node counts, so one started
                // replica elsewhere is enough for each primary.
                for (RoutingNode otherNode : routingNodes) {
                    if (otherNode.nodeId().equals(node.getId())) {
                        continue;
                    }
                    ShardRouting otherShard = otherNode.getByShardId(shard.shardId());
                    // Initializing or relocating copies are not active and do not count as a
                    // surviving copy.
                    if (otherShard != null && otherShard.active()) {
                        hasReplicaElsewhere = true;
                        break;
                    }
                }

                if (!hasReplicaElsewhere) {
                    return new SafetyVerdict.Unsafe(
                            "Draining would leave primary shard [" + shard.shardId()
                                    + "] with no copies on other nodes"
                    );
                }
            }
        }

        // Check active relocations across the cluster
        int activeRecoveries = 0;
        // Counts relocating shards across every node, not only the one being drained.
        for (RoutingNode rn : routingNodes) {
            for (ShardRouting s : rn) {
                if (s.relocating()) {
                    activeRecoveries++;
                }
            }
        }
        // The threshold scales with node count: with 5 nodes, 11 or more relocations yield WAIT
        // and 10 still pass.
        if (activeRecoveries > routingNodes.size() * 2) {
            return new SafetyVerdict.Wait(
                    "Recovery pressure is high ("
                            + activeRecoveries + " active relocations); wait for current relocations to complete",
                    TimeValue.timeValueMinutes(1)
            );
        }

        return new SafetyVerdict.Safe();
    }

    /**
     * Checks whether closing the given index is safe.
     *
     * @param clusterState current cluster state
     * @param index        target index
     * @return a verdict indicating safety
     */
    public SafetyVerdict canCloseIndex(ClusterState clusterState, Index index) {
        // System indices (prefixed with '.' or 'system-') cannot be closed
        if (index.getName().startsWith(".") || index.getName().startsWith("system-")) {
            // Same system-index prefixes as replica reduction; the refusal comes before any
            // snapshot or routing check.
            return new SafetyVerdict.Unsafe(
                    "Cannot close system index [" + index.getName() + "]"
            );
        }

        // Check for snapshot in progress
        SnapshotsInProgress snapshots = clusterState.custom(SNAPSHOTS_CUSTOM);
        if (snapshots != null) {
            for (SnapshotsInProgress.Entry entry : snapshots.entries()) {
                for (Map.Entry<ShardId, SnapshotsInProgress.ShardSnapshotStatus> shardEntry : entry.shards().entrySet()) {
                    if (shardEntry.getKey().getIndex().equals(index) && shardEntry.getValue().isActive()) {
                        return new SafetyVerdict.Wait(
                                "Snapshot in progress on index [" + index.getName() + "]",
                                TimeValue.timeValueMinutes(2)
                        );
                    }
                }
            }
        }

        // Check for active shard recoveries
        IndexRoutingTable indexRouting = clusterState.routingTable().index(index);
        // Unlike replica reduction, any initializing or relocating shard blocks closing, whatever
        // the target state.
        if (indexRouting != null) {
            for (IndexShardRoutingTable shardTable : indexRouting.shards().values()) {
                for (ShardRouting shard : shardTable.shards()) {
                    if (shard.relocating() || shard.initializing()) {
                        return new SafetyVerdict.Wait(
                                "Active shard operations in progress on index [" + index.getName() + "]",
                                TimeValue.timeValueMinutes(1)
                        );
                    }
                }
            }
        }

        return new SafetyVerdict.Safe();
    }
}
