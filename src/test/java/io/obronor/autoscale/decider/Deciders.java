/*
 * Shared fixtures for the decider tests. They build Settings from alternating key and value
 * strings and thread-pool and node stats. They also assemble an AutoscaleDeciderContext from a
 * state, cluster info, settings and per-node maps, with a zero STEADY/OPTIMIZATION capacity
 * labelled "current". assertResult checks a decider's required capacity and returns it so callers
 * can inspect storage, memory or the reason.
 */
package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderContext;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.obronor.autoscale.capacity.AutoscaleResources;
import io.obronor.autoscale.capacity.ScaleDirection;
import io.obronor.autoscale.capacity.ScalePriority;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.pressure.IndexingPressureStats;
import io.skylite.core.monitor.jvm.JvmStats;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.TenantLoad;
import io.skylite.core.threadpool.ThreadPoolStats;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Builds decider contexts over a state's data nodes, and checks results. */
final class Deciders {

    private Deciders() {}

    /**
     * Arguments must come in pairs. For example, settings("a", "1", "b", "2") puts a=1 and b=2,
     * while an odd count throws ArrayIndexOutOfBoundsException when reading the last key's value.
     */
    static Settings settings(String... keysAndValues) {
        Settings.Builder builder = Settings.builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    static AutoscaleDeciderContext context(ClusterState state, ClusterInfo info, Settings settings, Map<String, NodeStats> stats,
                                           Map<String, TenantLoad> load, Map<String, Long> rejections) {
        AutoscaleCapacity current = new AutoscaleCapacity(AutoscaleResources.ZERO, AutoscaleResources.ZERO,
            ScaleDirection.STEADY, ScalePriority.OPTIMIZATION, "current");
        // The nodes under evaluation are a new set built from the state's data nodes only, so
        // non-data nodes in the state are never evaluated. The final map argument is always empty
        // here.
        return new AutoscaleDeciderContext(state, info, new HashSet<>(state.nodes().getDataNodes().values()), current, settings,
            stats, load, rejections, Map.of());
    }

    /**
     * Shorthand for deciders that read no node stats, tenant load or rejection counts.
     */
    static AutoscaleDeciderContext context(ClusterState state, ClusterInfo info, Settings settings) {
        return context(state, info, settings, Map.of(), Map.of(), Map.of());
    }

    static ThreadPoolStats.Stats pool(String name, int threads, int active, int queue, long rejected) {
        // The helper takes (threads, active, queue) but the Stats constructor receives (threads,
        // queue, active), so callers must pass active before queue.
        return new ThreadPoolStats.Stats(name, threads, queue, active, rejected);
    }

    static NodeStats stats(DiscoveryNode node, List<ThreadPoolStats.Stats> pools, IndexingPressureStats pressure, JvmStats jvm) {
        // The second NodeStats argument is always null, and pools == null gives null thread-pool
        // stats. This lets a node carry only JVM readings or only pools and pressure.
        return new NodeStats(node, null, jvm, pools == null ? null : new ThreadPoolStats(pools), pressure);
    }

    static AutoscaleCapacity assertResult(AutoscaleDeciderResult result, ScaleDirection direction, ScalePriority priority,
                                          int nodeCount) {
        // A null required capacity means the decider abstained. It fails here with this message
        // instead of a NullPointerException on the lines below.
        assertNotNull(result.requiredCapacity(), "expected a result, the decider abstained");
        // The decider's reason is used as every failure message, so a mismatch shows why the
        // decider chose what it did.
        assertEquals(direction, result.requiredCapacity().direction(), result.requiredCapacity().reason());
        assertEquals(priority, result.requiredCapacity().priority(), result.requiredCapacity().reason());
        assertEquals(nodeCount, result.requiredCapacity().total().nodeCount(), result.requiredCapacity().reason());
        return result.requiredCapacity();
    }
}
