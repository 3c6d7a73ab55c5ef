/*
 * Drives the heap_pressure and cluster_manager deciders over a fixed two-data-node state. Each
 * node gets a JvmStats built from a heap size, a heap-used percent and its own old-pool
 * post-collection percent. The heap tests step the old-pool figure down from critical to steady
 * and show that each watermark setting moves its threshold. The cluster-manager tests compare the
 * heap a set of open indices needs against each node's actual heap.
 */
package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.monitor.jvm.JvmStats;
import io.skylite.core.settings.Settings;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.obronor.autoscale.Clusters.dataNodes;
import static io.obronor.autoscale.Clusters.disks;
import static io.obronor.autoscale.Clusters.index;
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
import static io.obronor.autoscale.decider.Deciders.stats;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** heap_pressure and cluster_manager over two nodes n1, n2, given old-gen post-GC percent, heap size and heap use. */
class HeapAndManagerDeciderTests {

    /**
     * One gibibyte (2^30 bytes), used to turn heap sizes in GB into ByteSizeValue bytes.
     */
    private static final long GB = 1L << 30;
    private static final ClusterState TWO = state(dataNodes(2), List.of());

    /**
     * oldPostGcPercent is read once per node in dataNodes(2) order, so it needs at least two
     * values. The first goes to n1 and the second to n2, as the n2 reason check below confirms.
     */
    private static Map<String, NodeStats> jvm(long heapGb, int heapUsedPercent, int... oldPostGcPercent) {
        Map<String, NodeStats> stats = new HashMap<>();
        int i = 0;
        for (DiscoveryNode node : dataNodes(2)) {
            // A young pool at 99% sits beside the old pool on every node. Because old readings of
            // 74 and 40 still give STEADY, only the old pool's figure drives the result.
            JvmStats.MemoryPool old = new JvmStats.MemoryPool("old", new JvmStats.MemoryPoolGcStats((short) oldPostGcPercent[i++]));
            stats.put(node.getId(), stats(node, null, null, new JvmStats(new JvmStats.Mem(new ByteSizeValue(heapGb * GB),
                (short) heapUsedPercent, List.of(new JvmStats.MemoryPool("young", new JvmStats.MemoryPoolGcStats((short) 99)), old)))));
        }
        return stats;
    }

    private static AutoscaleDeciderResult heap(Map<String, NodeStats> stats, Settings settings) {
        return new HeapPressureDecider().evaluate(context(TWO, disks(Map.of()), settings, stats, Map.of(), Map.of()));
    }

    @Test
    void heapPressureGoesCriticalNamingTheWorstNodeThenNormalThenSteady() {
        // n2's 92% gives UP/CRITICAL with three nodes, one more than the two present. 80% gives
        // NORMAL and 74% gives STEADY with two. So the default critical mark lies above 80 and at
        // or below 92, and the high mark lies above 74 and at or below 80.
        AutoscaleCapacity critical = assertResult(heap(jvm(8, 50, 40, 92), Settings.EMPTY), UP, CRITICAL, 3);
        // The reason names the worse node by its name, not its id, together with its old-pool
        // percentage.
        assertTrue(critical.reason().startsWith("Node [name-n2] still holds 92%"), critical.reason());
        assertResult(heap(jvm(8, 50, 80, 40), Settings.EMPTY), UP, NORMAL, 3);
        assertResult(heap(jvm(8, 50, 74, 40), Settings.EMPTY), STEADY, OPTIMIZATION, 2);
        // Watermarks are given as fractions. 0.5 puts a 60% reading over the high mark, and a
        // critical mark of 0.6 makes exactly 60% critical, so reaching the mark counts.
        assertResult(heap(jvm(8, 50, 60, 40), settings("high_watermark", "0.5")), UP, NORMAL, 3);
        assertResult(heap(jvm(8, 50, 60, 40), settings("critical_watermark", "0.6")), UP, CRITICAL, 3);
    }

    @Test
    void heapPressureAbstainsWithoutAPostCollectionOldGenReading() {
        // No node stats at all, or -1 as the old-pool reading on both nodes, leaves the decider
        // without a result.
        assertNull(heap(Map.of(), Settings.EMPTY).requiredCapacity());
        assertNull(heap(jvm(8, 50, -1, -1), Settings.EMPTY).requiredCapacity());
    }

    private static AutoscaleDeciderResult manager(ClusterState state, Map<String, NodeStats> stats, Settings settings) {
        return new ClusterManagerCapacityDecider().evaluate(context(state, disks(Map.of()), settings, stats, Map.of(), Map.of()));
    }

    @Test
    void clusterManagerSizesTheHeapFromTheClusterState() {
        Metadata.Builder metadata = Metadata.builder();
        for (int i = 0; i < 5; i++) {
            // Five open indices form the cluster state that the cluster-manager decider sizes heap
            // from.
            metadata.put(new IndexMetadata(index("i" + i), 1, 1, IndexMetadata.State.OPEN));
        }
        ClusterState fiveIndices = ClusterState.builder(TWO).metadata(metadata).build();
        // With heap_per_indices 1, the five indices need 10 GB of node memory against a 4 GB heap,
        // so the direction is UP. Heap use of 90% makes it CRITICAL and 50% makes it NORMAL. The
        // node count stays at two because only the per-node memory grows.
        AutoscaleCapacity up = assertResult(manager(fiveIndices, jvm(4, 90, 0, 0), settings("heap_per_indices", "1")),
            UP, CRITICAL, 2);
        assertEquals(10 * GB, up.node().memory().getBytes());
        assertResult(manager(fiveIndices, jvm(4, 50, 0, 0), settings("heap_per_indices", "1")), UP, NORMAL, 2);
        // With default settings the 4 GB heap is more than needed, so the decider suggests DOWN. A
        // 1 GB heap holds STEADY.
        assertResult(manager(fiveIndices, jvm(4, 50, 0, 0), Settings.EMPTY), DOWN, OPTIMIZATION, 2);
        assertResult(manager(fiveIndices, jvm(1, 50, 0, 0), Settings.EMPTY), STEADY, OPTIMIZATION, 2);
        // A 100% scale-down buffer with a 1 GB minimum keeps the 4 GB heap at STEADY instead of
        // DOWN.
        assertResult(manager(fiveIndices, jvm(4, 50, 0, 0), settings("scale_down_buffer_percent", "100", "min_heap_gb", "1")),
            STEADY, OPTIMIZATION, 2);
        // Without node stats the cluster-manager decider abstains.
        assertNull(manager(fiveIndices, Map.of(), Settings.EMPTY).requiredCapacity());
    }
}
