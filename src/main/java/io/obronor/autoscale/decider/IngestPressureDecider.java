/*
 * Recommends scaling for indexing load from per-node write thread pool statistics and
 * indexing-pressure rejection counters. evaluate sums, across the policy's nodes, the new
 * rejections returned by the recentRejections tracker, the deepest write queue, and active versus
 * total write threads. One outcome is picked in order: a new rejection asks for one more node at
 * CRITICAL priority, and a queue above the threshold asks for one more at NORMAL. Low thread
 * utilization on a multi-node policy asks for fewer nodes, and otherwise the count holds. The
 * tracker is an instance field, so results depend on earlier evaluate calls on the same object.
 */
package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderContext;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.obronor.autoscale.capacity.AutoscaleDeciderService;
import io.obronor.autoscale.capacity.AutoscaleResources;
import io.obronor.autoscale.capacity.ScaleDirection;
import io.obronor.autoscale.capacity.ScalePriority;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.index.pressure.IndexingPressureStats;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.threadpool.ThreadPoolStats;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IngestPressureDecider implements AutoscaleDeciderService {

    public static final String NAME = "ingest_pressure";

    public static final Setting<Integer> QUEUE_THRESHOLD =
            Setting.intSetting("queue_threshold", 200, 0, Setting.Property.NodeScope);

    public static final Setting<Double> IDLE_THRESHOLD =
            Setting.doubleSetting("idle_threshold", 0.2, 0.0, 1.0, Setting.Property.NodeScope);

    /**
     * Each node's id, stats and cumulative rejection total go to this tracker, and only its return
     * value enters totalRejections.
     */
    private final RecentRejections recentRejections = new RecentRejections();

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
        Map<String, NodeStats> nodeStatsMap = context.nodeStats();
        // No stats at all yields a result without capacity.
        if (nodeStatsMap.isEmpty()) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        Settings settings = context.deciderSettings();
        // Absent settings fall back to a queue threshold of 200 and an idle threshold of 0.2.
        final int queueThreshold = QUEUE_THRESHOLD.exists(settings) ? QUEUE_THRESHOLD.get(settings) : QUEUE_THRESHOLD.getDefault(Settings.EMPTY);
        final double idleThreshold = IDLE_THRESHOLD.exists(settings) ? IDLE_THRESHOLD.get(settings) : IDLE_THRESHOLD.getDefault(Settings.EMPTY);

        Set<DiscoveryNode> policyNodes = context.policyNodes();
        long totalRejections = 0;
        int maxQueueDepth = 0;
        int totalActive = 0;
        int totalThreads = 0;
        boolean hasIndexingPressure = false;

        for (DiscoveryNode node : policyNodes) {
            NodeStats stats = nodeStatsMap.get(node.getId());
            if (stats == null) {
                continue;
            }

            // Rejection counts are cumulative since the node started, so only the rise since the
            // node's previous stats sample is counted.
            long nodeRejections = 0;
            if (stats.getThreadPool() != null) {
                for (ThreadPoolStats.Stats poolStats : stats.getThreadPool()) {
                    // Because of the break, only the first pool named "write" or "bulk" on each
                    // node is counted; its queue feeds a cluster-wide maximum while its active and
                    // total threads are summed.
                    if ("write".equals(poolStats.getName()) || "bulk".equals(poolStats.getName())) {
                        nodeRejections += poolStats.getRejected();
                        maxQueueDepth = Math.max(maxQueueDepth, poolStats.getQueue());
                        totalActive += poolStats.getActive();
                        totalThreads += poolStats.getThreads();
                        break;
                    }
                }
            }

            IndexingPressureStats ipStats = stats.getIndexingPressureStats();
            // Indexing-pressure stats add coordinating, primary and replica rejections to the
            // node's cumulative total, and they count as usable data even when no write pool was
            // found.
            if (ipStats != null) {
                hasIndexingPressure = true;
                nodeRejections += ipStats.getCoordinatingRejections();
                nodeRejections += ipStats.getPrimaryRejections();
                nodeRejections += ipStats.getReplicaRejections();
            }
            totalRejections += recentRejections.since(node.getId(), stats, nodeRejections);
        }

        // If no node reported write threads or indexing-pressure stats, there is nothing to judge
        // and no capacity is returned.
        if (totalThreads == 0 && !hasIndexingPressure) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        // Rejections are checked before queue depth and idleness so any new rejection yields a
        // CRITICAL scale-up.
        if (totalRejections > 0) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, policyNodes.size() + 1),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.CRITICAL,
                String.format(Locale.ROOT, "Indexing pressure: %d rejections since the last check (bulk thread pool + indexing pressure)", totalRejections)
            ));
        }

        // Queue depth is the worst single node, not a sum: with the default 200, one node queuing
        // 201 triggers a NORMAL scale-up to the policy size plus one.
        if (maxQueueDepth > queueThreshold) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, policyNodes.size() + 1),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.NORMAL,
                String.format(Locale.ROOT, "Write queue depth %d exceeds threshold %d", maxQueueDepth, queueThreshold)
            ));
        }

        // The guard avoids dividing by zero when only indexing-pressure stats were found.
        if (totalThreads > 0) {
            double utilization = (double) totalActive / totalThreads;
            // Scale-down needs at least two policy nodes. Example: 5 nodes with 10 of 100 threads
            // active give 0.1, and with the 0.2 default the count is ceil(5 × 0.1 / 0.2) =
            // ceil(2.5) = 3, never below 1.
            if (utilization < idleThreshold && policyNodes.size() > 1) {
                int nodesNeeded = Math.max(1, (int) Math.ceil(policyNodes.size() * utilization / idleThreshold));
                return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                    new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, nodesNeeded),
                    AutoscaleResources.ZERO,
                    ScaleDirection.DOWN,
                    ScalePriority.OPTIMIZATION,
                    String.format(Locale.ROOT, "Write utilization %.1f%% below idle threshold %.0f%%", utilization * 100, idleThreshold * 100)
                ));
            }
        }

        // Reached when utilization is at or above the idle threshold, when only one policy node
        // exists, or when only indexing-pressure stats were found; the count stays at the policy
        // size.
        return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
            new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, policyNodes.size()),
            AutoscaleResources.ZERO,
            ScaleDirection.STEADY,
            ScalePriority.OPTIMIZATION,
            "Indexing pressure within normal range"
        ));
    }

    @Override
    public List<Setting<?>> deciderSettings() {
        return List.of(QUEUE_THRESHOLD, IDLE_THRESHOLD);
    }

    @Override
    public boolean appliesTo(Set<NodeRole> roles) {
        // Unlike the heap and idle-index deciders, this also applies to a role named exactly
        // "ingest".
        return roles.stream().anyMatch(r -> r.roleName().startsWith("data") || r.roleName().equals("ingest"));
    }
}
