/*
 * Checks the verdicts AutoscaleSafetyService gives before draining a node, reducing an index's
 * replicas, or closing an index. States are built from shard routings, and some add a drain lease
 * in metadata or a snapshot entry. Unsafe covers the elected cluster-manager node, system-named
 * indices, and a primary that would be left with no other active copy. Wait covers leases,
 * snapshots, moving shards and recovery pressure, and everything else is Safe. The reason helper
 * checks both the verdict type and its message.
 */
package io.obronor.autoscale.safety;

import io.obronor.autoscale.safety.drain.DrainLease;
import io.obronor.autoscale.safety.drain.DrainLeaseMetadata;
import io.skylite.core.cluster.SnapshotsInProgress;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.shard.ShardId;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.obronor.autoscale.Clusters.copy;
import static io.obronor.autoscale.Clusters.dataNodes;
import static io.obronor.autoscale.Clusters.index;
import static io.obronor.autoscale.Clusters.started;
import static io.obronor.autoscale.Clusters.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Nodes n1 (the elected cluster manager), n2 and n3. */
class SafetyServiceTests {

    private static final AutoscaleSafetyService SAFETY = new AutoscaleSafetyService();
    private static final List<DiscoveryNode> NODES = dataNodes(3);
    private static final DiscoveryNode N2 = NODES.get(1);

    private static ClusterState withSnapshot(ClusterState state, String index, boolean active) {
        // Adds a single snapshot entry that covers shard 0 of the named index and marks that
        // shard's snapshot active or not.
        return ClusterState.builder(state).putCustom("snapshots", new SnapshotsInProgress(List.of(new SnapshotsInProgress.Entry(
            Map.of(new ShardId(index(index), 0), new SnapshotsInProgress.ShardSnapshotStatus(active)))))).build();
    }

    private static String reason(SafetyVerdict verdict, Class<? extends SafetyVerdict> expected) {
        assertInstanceOf(expected, verdict);
        // Returns the reason of a Wait or Unsafe verdict and an empty string for any other kind,
        // after asserting the expected type.
        return verdict instanceof SafetyVerdict.Wait w ? w.reason() : verdict instanceof SafetyVerdict.Unsafe u ? u.reason() : "";
    }

    @Test
    void drainIsUnsafeForTheClusterManagerAndForAPrimaryWithNoActiveCopyElsewhere() {
        // The replica on n3 is still initializing, so draining n2 would leave primary [a][0]
        // without an active copy.
        ClusterState state = state(NODES, List.of(started("a", 0, true, "n2"), copy("a", 0, false, "n3", ShardRouting.State.INITIALIZING)));
        assertEquals("Cannot drain the active cluster-manager node", reason(SAFETY.canDrainNode(state, NODES.get(0)), SafetyVerdict.Unsafe.class));
        assertEquals("Draining would leave primary shard [[a][0]] with no copies on other nodes",
            reason(SAFETY.canDrainNode(state, N2), SafetyVerdict.Unsafe.class));
        ClusterState replicated = state(NODES, List.of(started("a", 0, true, "n2"), started("a", 0, false, "n3")));
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canDrainNode(replicated, N2));
        // A properly replicated shard, or no shards at all, makes draining n2 safe.
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canDrainNode(state(NODES, List.of()), N2));
    }

    @Test
    void drainWaitsForALeaseASnapshotOrHighRecoveryPressure() {
        ClusterState replicated = state(NODES, List.of(started("a", 0, true, "n2"), started("a", 0, false, "n3")));
        // A lease naming n2 with Long.MAX_VALUE as its time makes the drain wait and retry after
        // 30s. The same lease with 1 is treated as expired and no longer blocks.
        DrainLeaseMetadata lease = new DrainLeaseMetadata(Map.of("t", new DrainLease("t", Set.of("n2"), Long.MAX_VALUE, null)));
        ClusterState leased = ClusterState.builder(replicated)
            .metadata(Metadata.builder(replicated.metadata()).putCustom(DrainLeaseMetadata.TYPE, lease)).build();
        assertEquals("30s", ((SafetyVerdict.Wait) SAFETY.canDrainNode(leased, N2)).retryAfter().toString());
        DrainLeaseMetadata expired = new DrainLeaseMetadata(Map.of("t", new DrainLease("t", Set.of("n2"), 1, null)));
        ClusterState expiredLease = ClusterState.builder(replicated)
            .metadata(Metadata.builder(replicated.metadata()).putCustom(DrainLeaseMetadata.TYPE, expired)).build();
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canDrainNode(expiredLease, N2));
        // Any snapshot entry delays a drain, even one on another index whose shard is not active.
        assertEquals("Snapshot in progress; wait for completion before draining",
            reason(SAFETY.canDrainNode(withSnapshot(replicated, "other", false), N2), SafetyVerdict.Wait.class));
        List<ShardRouting> moving = new ArrayList<>(List.of(started("a", 0, true, "n2"), started("a", 0, false, "n3")));
        for (int i = 0; i < 7; i++) {
            // Seven relocating shards on n3 give Wait. Taking only the first eight entries (a's
            // two copies plus six relocating) gives Safe, so the limit lies between six and seven
            // moving shards.
            moving.add(copy("m", i, true, "n3", ShardRouting.State.RELOCATING));
        }
        assertInstanceOf(SafetyVerdict.Wait.class, SAFETY.canDrainNode(state(NODES, moving), N2));
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canDrainNode(state(NODES, moving.subList(0, 8)), N2));
    }

    @Test
    void replicaReductionIsUnsafeOnSystemIndicesAndWaitsOnSnapshotsAndMovesToZero() {
        ClusterState moving = state(NODES, List.of(started("a", 0, true, "n1"), copy("a", 0, false, "n2", ShardRouting.State.RELOCATING)));
        // Index names starting with a dot or "system-" are Unsafe for replica reduction whatever
        // else is happening.
        assertInstanceOf(SafetyVerdict.Unsafe.class, SAFETY.canReduceReplicas(moving, index(".tasks"), 1));
        assertInstanceOf(SafetyVerdict.Unsafe.class, SAFETY.canReduceReplicas(moving, index("system-x"), 1));
        // Dropping to zero replicas waits while a's replica is relocating, but dropping to one is
        // allowed.
        assertEquals("Active shard operations in progress on index [a]",
            reason(SAFETY.canReduceReplicas(moving, index("a"), 0), SafetyVerdict.Wait.class));
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canReduceReplicas(moving, index("a"), 1));
        // An active snapshot on the index delays reduction, while an inactive one does not.
        assertEquals("Snapshot in progress on index [a]",
            reason(SAFETY.canReduceReplicas(withSnapshot(moving, "a", true), index("a"), 1), SafetyVerdict.Wait.class));
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canReduceReplicas(withSnapshot(moving, "a", false), index("a"), 1));
    }

    @Test
    void closingIsUnsafeOnSystemIndicesAndWaitsOnSnapshotsAndAnyMove() {
        // Index a has an initializing primary on n1, while b is fully started.
        ClusterState initializing = state(NODES, List.of(copy("a", 0, true, "n1", ShardRouting.State.INITIALIZING), started("b", 0, true, "n1")));
        assertInstanceOf(SafetyVerdict.Unsafe.class, SAFETY.canCloseIndex(initializing, index(".tasks")));
        // Closing waits on a's moving shard, goes ahead for b, and waits on b again once it has an
        // active snapshot.
        assertInstanceOf(SafetyVerdict.Wait.class, SAFETY.canCloseIndex(initializing, index("a")));
        assertInstanceOf(SafetyVerdict.Safe.class, SAFETY.canCloseIndex(initializing, index("b")));
        assertInstanceOf(SafetyVerdict.Wait.class, SAFETY.canCloseIndex(withSnapshot(initializing, "b", true), index("b")));
    }
}
