/*
 * Exercises the search_load and ingest_pressure deciders on a two-node state where onBoth gives
 * every node the same thread-pool and indexing-pressure stats. Search results depend on the search
 * and local_inference pools' rejections, queue depth and active ratio. They also depend on
 * per-tenant load and per-tenant rejection counts passed through the context. Ingest results
 * depend on indexing pressure and a node's write or bulk pool. UP asks for three nodes, and most
 * DOWN cases ask for one.
 */
package io.obronor.autoscale.decider;

import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.pressure.IndexingPressureStats;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.TenantLoad;
import io.skylite.core.threadpool.ThreadPoolStats;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static io.obronor.autoscale.Clusters.dataNodes;
import static io.obronor.autoscale.Clusters.disks;
import static io.obronor.autoscale.Clusters.state;
import static io.obronor.autoscale.capacity.ScaleDirection.DOWN;
import static io.obronor.autoscale.capacity.ScaleDirection.STEADY;
import static io.obronor.autoscale.capacity.ScaleDirection.UP;
import static io.obronor.autoscale.capacity.ScalePriority.CRITICAL;
import static io.obronor.autoscale.capacity.ScalePriority.NORMAL;
import static io.obronor.autoscale.capacity.ScalePriority.OPTIMIZATION;
import static io.obronor.autoscale.decider.Deciders.assertResult;
import static io.obronor.autoscale.decider.Deciders.context;
import static io.obronor.autoscale.decider.Deciders.pool;
import static io.obronor.autoscale.decider.Deciders.settings;
import static io.obronor.autoscale.decider.Deciders.stats;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** search_load and ingest_pressure, over two data nodes n1 and n2 with the same pools. */
class LoadDeciderTests {

    /**
     * These are instance fields, so under JUnit's default per-method lifecycle each test starts
     * with fresh deciders, while all evaluations within one test share them.
     */
    private final SearchLoadDecider searchLoad = new SearchLoadDecider();
    private final IngestPressureDecider ingestPressure = new IngestPressureDecider();
    private static final ClusterState TWO = state(dataNodes(2), List.of());
    /**
     * Indexing-pressure stats with every counter at zero, for nodes that must report pressure
     * without any sign of strain.
     */
    private static final IndexingPressureStats NO_PRESSURE = new IndexingPressureStats(0, 0, 0);

    private static Map<String, NodeStats> onBoth(IndexingPressureStats pressure, ThreadPoolStats.Stats... pools) {
        // Every node of TWO gets identical readings, so these cases cannot tell one node's figures
        // from another's.
        Map<String, NodeStats> stats = new java.util.HashMap<>();
        for (DiscoveryNode node : TWO.nodes()) {
            stats.put(node.getId(), stats(node, List.of(pools), pressure, null));
        }
        return stats;
    }

    private io.obronor.autoscale.capacity.AutoscaleDeciderResult search(Map<String, NodeStats> stats, Settings settings,
                                                                       Map<String, TenantLoad> load, Map<String, Long> rejected) {
        return searchLoad.evaluate(context(TWO, disks(Map.of()), settings, stats, load, rejected));
    }

    @Test
    void searchAbstainsWithoutStatsOrWithoutASearchOrInferencePool() {
        // Empty stats, or nodes with only a write pool, give the search decider nothing to read,
        // so it abstains.
        assertNull(search(Map.of(), Settings.EMPTY, Map.of(), Map.of()).requiredCapacity());
        assertNull(search(onBoth(null, pool("write", 4, 4, 0, 0)), Settings.EMPTY, Map.of(), Map.of()).requiredCapacity());
    }

    @Test
    void searchRejectionsScaleUpUnlessOneThrottledTenantDominates() {
        // Search pool with 10 threads, 5 active, empty queue and 3 rejections.
        Map<String, NodeStats> rejecting = onBoth(null, pool("search", 10, 5, 0, 3));
        assertResult(search(rejecting, Settings.EMPTY, Map.of(), Map.of()), UP, CRITICAL, 3);
        Map<String, TenantLoad> dominant = Map.of("acme", new TenantLoad(90, 0, 1), "other", new TenantLoad(10, 0, 1));
        // Acme holds 90 of the 100 load units and is the tenant with rejections, so the decider
        // holds STEADY instead of adding nodes.
        assertResult(search(rejecting, Settings.EMPTY, dominant, Map.of("acme", 4L)), STEADY, OPTIMIZATION, 2);
        // Rejections from the minor tenant, or an even 50/50 split below, do not stop the CRITICAL
        // scale-up.
        assertResult(search(rejecting, Settings.EMPTY, dominant, Map.of("other", 4L)), UP, CRITICAL, 3);
        Map<String, TenantLoad> even = Map.of("acme", new TenantLoad(50, 0, 1), "other", new TenantLoad(50, 0, 1));
        assertResult(search(rejecting, Settings.EMPTY, even, Map.of("acme", 4L)), UP, CRITICAL, 3);
        // The same pool figures that scaled up at the start of this method now give STEADY, while
        // one more rejection (4) scales up again. The searchLoad instance is reused here, so its
        // result depends on what earlier evaluations saw.
        assertResult(search(onBoth(null, pool("search", 10, 5, 0, 3)), Settings.EMPTY, Map.of(), Map.of()), STEADY, OPTIMIZATION, 2);
        assertResult(search(onBoth(null, pool("search", 10, 5, 0, 4)), Settings.EMPTY, Map.of(), Map.of()), UP, CRITICAL, 3);
    }

    @Test
    void searchQueuesAndInferencePoolScaleUpPastTheirThresholds() {
        // 101 queued searches exceed the default queue threshold and give NORMAL. A threshold of
        // 200 holds the same reading at STEADY.
        assertResult(search(onBoth(null, pool("search", 10, 5, 101, 0)), Settings.EMPTY, Map.of(), Map.of()), UP, NORMAL, 3);
        assertResult(search(onBoth(null, pool("search", 10, 5, 101, 0)), settings("queue_threshold", "200"), Map.of(), Map.of()),
            STEADY, OPTIMIZATION, 2);
        // One rejection on the local_inference pool is enough for CRITICAL even with a quiet
        // search pool.
        assertResult(search(onBoth(null, pool("search", 10, 5, 0, 0), pool("local_inference", 2, 2, 0, 1)), Settings.EMPTY,
            Map.of(), Map.of()), UP, CRITICAL, 3);
        // On a 2-thread inference pool, 9 queued scales up while 8 does not, so the boundary lies
        // between them.
        assertResult(search(onBoth(null, pool("local_inference", 2, 2, 9, 0)), Settings.EMPTY, Map.of(), Map.of()), UP, NORMAL, 3);
        assertResult(search(onBoth(null, pool("local_inference", 2, 2, 8, 0)), Settings.EMPTY, Map.of(), Map.of()),
            STEADY, OPTIMIZATION, 2);
    }

    @Test
    void idleSearchShrinksUnlessAdmissionControlIsRefusingRequests() {
        // 1 active thread of 10 is idle enough to ask for one node.
        Map<String, NodeStats> idle = onBoth(null, pool("search", 10, 1, 0, 0));
        assertResult(search(idle, Settings.EMPTY, Map.of(), Map.of()), DOWN, OPTIMIZATION, 1);
        // Any admission-control rejection for a tenant (2 here) blocks the shrink.
        assertResult(search(idle, Settings.EMPTY, Map.of(), Map.of("acme", 2L)), STEADY, OPTIMIZATION, 2);
        // Lowering idle_threshold to 0.05 makes a 0.1 active ratio no longer idle.
        assertResult(search(idle, settings("idle_threshold", "0.05"), Map.of(), Map.of()), STEADY, OPTIMIZATION, 2);
    }

    @Test
    void ingestRejectionsOutrankQueueDepthWhichOutranksIdleness() {
        // Without stats, or with only a search pool, the ingest decider abstains.
        assertNull(ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY)).requiredCapacity());
        assertNull(ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY, onBoth(null, pool("search", 4, 1, 0, 0)),
            Map.of(), Map.of())).requiredCapacity());
        // A non-zero pressure counter with a full write pool and 500 queued gives CRITICAL.
        assertResult(ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY,
            onBoth(new IndexingPressureStats(0, 0, 1), pool("write", 8, 8, 500, 0)), Map.of(), Map.of())), UP, CRITICAL, 3);
        // The same inputs evaluated again give NORMAL instead of CRITICAL, because the reused
        // ingestPressure instance's result depends on what it saw before.
        assertResult(ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY,
            onBoth(new IndexingPressureStats(0, 0, 1), pool("write", 8, 8, 500, 0)), Map.of(), Map.of())), UP, NORMAL, 3);
        // With no pressure, 201 queued writes exceed the default queue threshold. Raising
        // queue_threshold to 500 holds them at STEADY.
        assertResult(ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY,
            onBoth(NO_PRESSURE, pool("write", 8, 8, 201, 0)), Map.of(), Map.of())), UP, NORMAL, 3);
        assertResult(ingestPressure.evaluate(context(TWO, disks(Map.of()), settings("queue_threshold", "500"),
            onBoth(NO_PRESSURE, pool("write", 8, 8, 201, 0)), Map.of(), Map.of())), STEADY, OPTIMIZATION, 2);
        // 1 active write thread of 10 lets ingest shrink to one node.
        assertResult(ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY,
            onBoth(NO_PRESSURE, pool("write", 10, 1, 0, 0)), Map.of(), Map.of())), DOWN, OPTIMIZATION, 1);
    }

    @Test
    void ingestCountsOnlyTheFirstWriteOrBulkPoolOfANode() {
        // The bulk pool's 7 rejections are ignored because the write pool comes first, and half of
        // that pool is active with no queue.
        var result = ingestPressure.evaluate(context(TWO, disks(Map.of()), Settings.EMPTY,
            onBoth(NO_PRESSURE, pool("write", 8, 4, 0, 0), pool("bulk", 8, 4, 0, 7)), Map.of(), Map.of()));
        assertResult(result, STEADY, OPTIMIZATION, 2);
        assertTrue(result.requiredCapacity().reason().contains("normal range"));
    }
}
