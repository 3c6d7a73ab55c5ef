/*
 * Covers three capacity deciders that read only the cluster state, disk readings and settings. The
 * storage decider compares disk use plus a watermark buffer with total capacity. The shard-balance
 * decider sizes the node count from shard copies and a per-node limit. The idle-index decider
 * counts indices it could act on. Where a decider setting is absent, the storage and shard tests
 * show cluster-level settings in metadata being used instead. Missing disks, nodes or a usable
 * limit make a decider abstain.
 */
package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.settings.Settings;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static io.obronor.autoscale.Clusters.copy;
import static io.obronor.autoscale.Clusters.dataNodes;
import static io.obronor.autoscale.Clusters.disks;
import static io.obronor.autoscale.Clusters.index;
import static io.obronor.autoscale.Clusters.started;
import static io.obronor.autoscale.Clusters.state;
import static io.obronor.autoscale.capacity.ScaleDirection.DOWN;
import static io.obronor.autoscale.capacity.ScaleDirection.STEADY;
import static io.obronor.autoscale.capacity.ScaleDirection.UP;
import static io.obronor.autoscale.capacity.ScalePriority.CRITICAL;
import static io.obronor.autoscale.capacity.ScalePriority.NORMAL;
import static io.obronor.autoscale.capacity.ScalePriority.OPTIMIZATION;
import static io.obronor.autoscale.decider.Deciders.assertResult;
import static io.obronor.autoscale.decider.Deciders.context;
import static io.obronor.autoscale.decider.Deciders.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageShardAndIndexDeciderTests {

    private static final StorageDecider STORAGE = new StorageDecider();
    private static final ShardBalanceDecider SHARDS = new ShardBalanceDecider();

    /**
     * Gives node n1, n2 and so on, in argument order, the pair {100, used} as its disk reading.
     * For example, usedOf100(90, 90) puts 90 on both n1 and n2.
     */
    private static ClusterInfo usedOf100(long... used) {
        Map<String, long[]> disks = new java.util.HashMap<>();
        for (int i = 0; i < used.length; i++) {
            disks.put("n" + (i + 1), new long[] {100, used[i]});
        }
        return disks(disks);
    }

    @Test
    void storageScalesUpWhenUsagePlusTheWatermarkBufferExceedsCapacity() {
        // 180 used of 200, plus a 15% buffer on 200 (30), gives the asserted 210. That is above
        // the 200 available, so storage scales up.
        AutoscaleCapacity up = assertResult(STORAGE.evaluate(context(state(dataNodes(2), List.of()), usedOf100(90, 90),
            settings("high_watermark", "85"))), UP, NORMAL, 3);
        assertEquals(210, up.total().storage().getBytes());
        // An unassigned primary with no node, paired with 95% full disks, turns the scale-up
        // CRITICAL. At 10% usage the same unassigned shard does not prevent a DOWN.
        ClusterState unassignedByDeciders = state(dataNodes(2), List.of(copy("i", 0, true, null, ShardRouting.State.UNASSIGNED)));
        assertResult(STORAGE.evaluate(context(unassignedByDeciders, usedOf100(95, 95), Settings.EMPTY)), UP, CRITICAL, 3);
        assertResult(STORAGE.evaluate(context(unassignedByDeciders, usedOf100(10, 10), Settings.EMPTY)), DOWN, OPTIMIZATION, 1);
    }

    @Test
    void storageShrinksBeyondItsHeadroomAndHoldsWithinIt() {
        // 40 bytes used across four nodes leads to a required node count of one.
        assertResult(STORAGE.evaluate(context(state(dataNodes(4), List.of()), usedOf100(10, 10, 10, 10),
            settings("high_watermark", "85"))), DOWN, OPTIMIZATION, 1);
        ClusterState two = state(dataNodes(2), List.of());
        // 140 used with a 15% buffer (30) totals 170, within 200 but too much for one 100-byte
        // node. The result is STEADY whether headroom is the default or 0.
        assertResult(STORAGE.evaluate(context(two, usedOf100(70, 70), settings("high_watermark", "85"))), STEADY, OPTIMIZATION, 2);
        assertResult(STORAGE.evaluate(context(two, usedOf100(70, 70), settings("high_watermark", "85", "headroom_percent", "0"))),
            STEADY, OPTIMIZATION, 2);
        // A single node at 1% usage stays at one node.
        assertResult(STORAGE.evaluate(context(state(dataNodes(1), List.of()), usedOf100(1), Settings.EMPTY)), STEADY, OPTIMIZATION, 1);
    }

    @Test
    void storageFallsBackToTheClusterHighWatermarkAndAbstainsWithoutDisks() {
        ClusterState two = state(dataNodes(2), List.of());
        // Without a decider watermark, 120 of 200 holds STEADY.
        assertResult(STORAGE.evaluate(context(two, usedOf100(60, 60), Settings.EMPTY)), STEADY, OPTIMIZATION, 2);
        ClusterState lowWatermark = ClusterState.builder(two).metadata(Metadata.builder(two.metadata())
            .transientSettings(settings("cluster.routing.allocation.disk.watermark.high", "50%"))).build();
        // A cluster high watermark of 50% means 120 plus a 50% buffer on 200 (100) gives 220,
        // which is over 200, so it scales up.
        assertResult(STORAGE.evaluate(context(lowWatermark, usedOf100(60, 60), Settings.EMPTY)), UP, NORMAL, 3);
        // No disk readings, or a state with no nodes, leaves the storage decider with no result.
        assertNull(STORAGE.evaluate(context(two, disks(Map.of()), Settings.EMPTY)).requiredCapacity());
        ClusterState noNodes = ClusterState.builder(two).nodes(new DiscoveryNodes(List.of(), null, null)).build();
        assertNull(STORAGE.evaluate(context(noNodes, usedOf100(50), Settings.EMPTY)).requiredCapacity());
    }

    @Test
    void shardBalanceScalesUpToTheNodesTheShardsNeedCountingUnassignedOnes() {
        List<ShardRouting> shards = new ArrayList<>();
        // Index a has three shards, each with a primary on n1 and a replica on n2, which is six
        // copies. Adding unassigned b gives seven.
        for (int i = 0; i < 3; i++) {
            shards.add(started("a", i, true, "n1"));
            shards.add(started("a", i, false, "n2"));
        }
        shards.add(copy("b", 0, true, null, ShardRouting.State.UNASSIGNED));
        // Seven copies at two per node need ceil(7/2) = 4 nodes, counting the unassigned copy. A
        // limit of 0 makes the decider abstain.
        assertResult(SHARDS.evaluate(context(state(dataNodes(2), shards), disks(Map.of()), settings("max_shards_per_node", "2"))),
            UP, CRITICAL, 4);
        assertNull(SHARDS.evaluate(context(state(dataNodes(2), shards), disks(Map.of()), settings("max_shards_per_node", "0")))
            .requiredCapacity());
    }

    @Test
    void shardBalanceShrinksBeyondTheBufferWithTheClusterLimitAsFallback() {
        ClusterState four = state(dataNodes(4), List.of(started("a", 0, true, "n1"), started("a", 0, false, "n2")));
        ClusterState limitOne = ClusterState.builder(four).metadata(Metadata.builder(four.metadata())
            .persistentSettings(settings("cluster.max_shards_per_node", "1"))).build();
        // Two copies at the cluster limit of one per node need two nodes, and the asserted three
        // leaves one spare. node_buffer 2 raises that to four, the current count, so it holds
        // STEADY.
        assertResult(SHARDS.evaluate(context(limitOne, disks(Map.of()), Settings.EMPTY)), DOWN, OPTIMIZATION, 3);
        assertResult(SHARDS.evaluate(context(limitOne, disks(Map.of()), settings("node_buffer", "2"))), STEADY, OPTIMIZATION, 4);
        // With no limit set anywhere, the same two copies lead to a request for two nodes.
        assertResult(SHARDS.evaluate(context(four, disks(Map.of()), Settings.EMPTY)), DOWN, OPTIMIZATION, 2);
    }

    @Test
    void idleIndexCountsOpenSettledUnprotectedIndicesAboveTheReplicaFloor() {
        // The mix gives the decider a replicated index, index names starting with a dot or
        // "system-", and an index with a relocating replica. The closed index "shut" is added
        // below.
        List<ShardRouting> shards = List.of(started("logs", 0, true, "n1"), started("logs", 0, false, "n2"),
            started(".obronor-x", 0, true, "n1"), started("system-y", 0, true, "n1"),
            started("moving", 0, true, "n1"), copy("moving", 0, false, "n2", ShardRouting.State.RELOCATING));
        ClusterState base = state(dataNodes(2), shards);
        Metadata.Builder metadata = Metadata.builder(base.metadata())
            .put(new IndexMetadata(index("shut"), 1, 2, IndexMetadata.State.CLOSE));
        ClusterState state = ClusterState.builder(base).metadata(metadata).build();
        IdleIndexDecider decider = new IdleIndexDecider();
        // The default run counts one eligible index and keeps the node count at two.
        AutoscaleCapacity down = assertResult(decider.evaluate(context(state, disks(Map.of()), Settings.EMPTY)), DOWN, OPTIMIZATION, 2);
        assertTrue(down.reason().startsWith("1 indexes eligible"), down.reason());
        // Setting protected_pattern to "logs" changes the eligible count to two.
        AutoscaleCapacity unprotected = decider.evaluate(context(state, disks(Map.of()), settings("protected_pattern", "logs")))
            .requiredCapacity();
        assertTrue(unprotected.reason().startsWith("2 indexes eligible"), unprotected.reason());
        // With a replica floor of 1 no index qualifies, so the decider abstains.
        assertNull(decider.evaluate(context(state, disks(Map.of()), settings("min_replicas", "1"))).requiredCapacity());
    }
}
