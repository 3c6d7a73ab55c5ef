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
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.TenantLoad;
import io.skylite.core.threadpool.ThreadPoolStats;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads search thread pool statistics to determine if the policy's
 * search-serving nodes can handle the query load.
 * Looks at queue depth and active/total thread ratio.
 *
 * <p>Also monitors the {@code local_inference} thread pool for embedding load,
 * so that saturation of that pool can trigger a scale-up on its own.
 */
public class SearchLoadDecider implements AutoscaleDeciderService {

    public static final String NAME = "search_load";

    public static final Setting<Integer> QUEUE_THRESHOLD = Setting.intSetting(
        "queue_threshold", 100, 0, Setting.Property.NodeScope);

    public static final Setting<Double> IDLE_THRESHOLD = Setting.doubleSetting(
        "idle_threshold", 0.3, 0.0, 1.0, Setting.Property.NodeScope);

    /**
     * Per-node threshold on {@code local_inference} pool queue depth.
     * Defaults to 8. Configurable per policy.
     */
    public static final Setting<Integer> INFERENCE_QUEUE_THRESHOLD = Setting.intSetting(
        "inference_queue_threshold", 8, 0, Setting.Property.NodeScope);

    /**
     * If one tenant accounts for at least this fraction of the CPU the tier
     * is spending and is already being throttled, search rejections and queue
     * depth do not grow the tier; the decider holds steady instead.
     */
    public static final Setting<Double> TENANT_CONCENTRATION_THRESHOLD = Setting.doubleSetting(
        "tenant_concentration_threshold", 0.8, 0.0, 1.0, Setting.Property.NodeScope);

    // Rejection counts are cumulative since a node started, so only the rise since the node's
    // previous stats sample is counted, for each pool.
    private final RecentRejections recentSearchRejections = new RecentRejections();
    private final RecentRejections recentInferenceRejections = new RecentRejections();

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
        // Per-node stats are supplied by the context.
        Map<String, NodeStats> nodeStatsMap = context.nodeStats();

        if (nodeStatsMap.isEmpty()) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        Settings settings = context.deciderSettings();
        // Each threshold falls back to its declared default when the policy does not set it, so an
        // empty decider settings object still yields 100, 0.3, 8 and 0.8.
        int queueThreshold = QUEUE_THRESHOLD.exists(settings) ?
            QUEUE_THRESHOLD.get(settings) : QUEUE_THRESHOLD.getDefault(Settings.EMPTY);
        double idleThreshold = IDLE_THRESHOLD.exists(settings) ?
            IDLE_THRESHOLD.get(settings) : IDLE_THRESHOLD.getDefault(Settings.EMPTY);
        int inferenceQueueThreshold = INFERENCE_QUEUE_THRESHOLD.exists(settings) ?
            INFERENCE_QUEUE_THRESHOLD.get(settings) : INFERENCE_QUEUE_THRESHOLD.getDefault(Settings.EMPTY);
        double concentrationThreshold = TENANT_CONCENTRATION_THRESHOLD.exists(settings) ?
            TENANT_CONCENTRATION_THRESHOLD.get(settings) : TENANT_CONCENTRATION_THRESHOLD.getDefault(Settings.EMPTY);

        // Computed once up front because both the rejection and the queue-depth signals consult
        // it; it is null unless one tenant is both dominant and throttled.
        String burstingTenant = dominantThrottledTenant(context, concentrationThreshold);

        // Aggregate search thread pool stats across all policy nodes
        Set<DiscoveryNode> policyNodes = context.policyNodes();
        long totalRejections = 0;
        int maxQueueDepth = 0;
        int totalActive = 0;
        int totalThreads = 0;

        // Track embedding-inference pool separately so its signal is not
        // diluted by averaging with the search pool. We take the worst
        // (max queue depth, total rejections) across nodes — the policy
        // is "any node is saturating its embedding pool", not "average
        // across the tier".
        long inferenceRejections = 0;
        int maxInferenceQueueDepth = 0;
        int inferenceThreads = 0;

        for (DiscoveryNode node : policyNodes) {
            NodeStats stats = nodeStatsMap.get(node.getId());
            // Nodes missing from the stats map or without thread pool stats are skipped, so they
            // add nothing to the totals but still count in policyNodes.size() below.
            if (stats == null || stats.getThreadPool() == null) continue;
            for (ThreadPoolStats.Stats poolStats : stats.getThreadPool()) {
                if ("search".equals(poolStats.getName())) {
                    totalRejections += recentSearchRejections.since(node.getId(), stats, poolStats.getRejected());
                    maxQueueDepth = Math.max(maxQueueDepth, poolStats.getQueue());
                    totalActive += poolStats.getActive();
                    totalThreads += poolStats.getThreads();
                } else if ("local_inference".equals(poolStats.getName())) {
                    inferenceRejections += recentInferenceRejections.since(node.getId(), stats, poolStats.getRejected());
                    maxInferenceQueueDepth = Math.max(maxInferenceQueueDepth, poolStats.getQueue());
                    inferenceThreads += poolStats.getThreads();
                }
            }
        }

        // Nothing to evaluate against: no search pool and no inference pool.
        if (totalThreads == 0 && inferenceThreads == 0) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        // Scale-up signal 1: search thread pool rejections.
        // If a single throttled tenant dominates the tier's load, hold steady
        // instead of growing the tier on that tenant's behalf.
        if (totalRejections > 0) {
            // Holding steady instead of scaling up here keeps one throttled tenant's burst from
            // growing capacity for everyone. Inference rejections and inference queue depth do not
            // get this check.
            if (burstingTenant != null) {
                return oneTenantIsBursting(policyNodes, burstingTenant,
                    String.format(Locale.ROOT, "Search thread pool has %d rejections since the last check", totalRejections));
            }
            // Scale-up asks for exactly one node more than the current policy node count, whatever
            // the size of the overload.
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size() + 1),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.CRITICAL,
                String.format(Locale.ROOT, "Search thread pool has %d rejections since the last check across policy nodes", totalRejections)
            ));
        }

        // Scale-up signal 2: local_inference pool rejections, at the same
        // priority as search-pool rejections.
        if (inferenceRejections > 0) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size() + 1),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.CRITICAL,
                String.format(Locale.ROOT, "Thread pool [%s] has %d rejections since the last check across policy nodes",
                    "local_inference", inferenceRejections)
            ));
        }

        // Scale-up signal 3: search thread pool queue depth.
        // The same tenant concentration check applies as for rejections.
        if (maxQueueDepth > queueThreshold) {
            if (burstingTenant != null) {
                return oneTenantIsBursting(policyNodes, burstingTenant,
                    String.format(Locale.ROOT, "Search queue depth %d exceeds threshold %d", maxQueueDepth, queueThreshold));
            }
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size() + 1),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.NORMAL,
                String.format(Locale.ROOT, "Search queue depth %d exceeds threshold %d", maxQueueDepth, queueThreshold)
            ));
        }

        // Scale-up signal 4: local_inference queue depth.
        if (maxInferenceQueueDepth > inferenceQueueThreshold) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size() + 1),
                AutoscaleResources.ZERO,
                ScaleDirection.UP,
                ScalePriority.NORMAL,
                String.format(Locale.ROOT, "Thread pool [%s] queue depth %d exceeds threshold %d",
                    "local_inference", maxInferenceQueueDepth, inferenceQueueThreshold)
            ));
        }

        // Scale-down signal: average utilization below idle threshold
        if (totalThreads == 0) {
            // We got inference stats but no search threads — unusual but treat as STEADY
            // (the inference pool was the only signal we could read).
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size()),
                AutoscaleResources.ZERO,
                ScaleDirection.STEADY,
                ScalePriority.OPTIMIZATION,
                String.format(Locale.ROOT, "Thread pool [%s] within normal range; no search pool to read", "local_inference")
            ));
        }

        // This is the ratio of active to total threads across all nodes, not an average of
        // per-node ratios. For example, 3 active out of 20 threads gives 0.15.
        double utilization = (double) totalActive / totalThreads;

        // Requests refused by admission control never reach the search pool, so
        // low utilization may understate demand; hold steady instead of shrinking.
        long refused = demandHiddenFromTheSearchPool(context);
        // Any refusal by any tenant, not only the dominant one, blocks scale-down. The size guard
        // matches the scale-down branch below, so a single-node tier falls through to the plain
        // STEADY result.
        if (refused > 0 && utilization < idleThreshold && policyNodes.size() > 1) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size()),
                AutoscaleResources.ZERO,
                ScaleDirection.STEADY,
                ScalePriority.OPTIMIZATION,
                String.format(Locale.ROOT,
                    "Search utilization %.2f is below threshold %.2f, but admission control has refused %d " +
                        "requests; utilization understates demand while throttling, so not scaling down",
                    utilization, idleThreshold, refused)
            ));
        }

        if (utilization < idleThreshold && policyNodes.size() > 1) {
            // Compute how many nodes we'd need to carry the load at the idle threshold.
            // The cluster currently runs `policyNodes.size()` nodes with `utilization` load each;
            // we need enough nodes so that utilization lands just above the idle threshold.
            // nodesNeeded = ceil(currentNodes * utilization / idleThreshold)
            // Clamped at 1 — never recommend dropping below 1 data node.
            int nodesNeeded = Math.max(1,
                (int) Math.ceil(policyNodes.size() * utilization / idleThreshold));
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, nodesNeeded),
                AutoscaleResources.ZERO,
                ScaleDirection.DOWN,
                ScalePriority.OPTIMIZATION,
                String.format(Locale.ROOT,
                    "Search utilization %.1f%% below idle threshold %.0f%%; %d of %d threads active",
                    utilization * 100, idleThreshold * 100, totalActive, totalThreads)
            ));
        }

        return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
            new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size()),
            AutoscaleResources.ZERO,
            ScaleDirection.STEADY,
            ScalePriority.OPTIMIZATION,
            String.format(Locale.ROOT,
                "Search utilization %.1f%%; within normal range",
                utilization * 100)
        ));
    }

    @Override
    public List<Setting<?>> deciderSettings() {
        return List.of(QUEUE_THRESHOLD, IDLE_THRESHOLD, INFERENCE_QUEUE_THRESHOLD, TENANT_CONCENTRATION_THRESHOLD);
    }

    /**
     * The tenant with the highest CPU share, if that share is at least
     * {@code threshold} of the total AND the tenant has admission-control
     * rejections. Returns null otherwise.
     */
    private static String dominantThrottledTenant(AutoscaleDeciderContext context, double threshold) {
        // The tenant with the highest CPU is chosen by strict greater-than, so on a tie the first
        // entry in map iteration order wins.
        Map<String, TenantLoad> load = context.tenantLoad();
        if (load.isEmpty()) {
            return null;
        }
        long total = 0;
        String top = null;
        long topCpu = -1;
        for (var e : load.entrySet()) {
            long cpu = e.getValue().cpuNanos();
            total += cpu;
            if (cpu > topCpu) {
                topCpu = cpu;
                top = e.getKey();
            }
        }
        // If every tenant reports zero CPU, the total is 0; returning null here avoids a 0/0
        // share.
        if (total <= 0 || top == null) {
            return null;
        }
        // The share is taken against the total CPU of all tenants. For example, a tenant with 80
        // out of 100 units has a share of 0.8, which meets the default threshold and is not
        // rejected here.
        if ((double) topCpu / total < threshold) {
            return null;
        }
        Long refused = context.tenantRejections().get(top);
        return (refused != null && refused > 0) ? top : null;
    }

    /**
     * Total requests refused by admission control across all tenants. They never
     * occupy a search thread, so utilization and queue depth do not reflect them.
     */
    static long demandHiddenFromTheSearchPool(AutoscaleDeciderContext context) {
        long hidden = 0;
        // Sums the rejections of all tenants. Each count is unboxed, so a null value in the map
        // would throw.
        for (Long count : context.tenantRejections().values()) {
            hidden += count;
        }
        return hidden;
    }

    private static AutoscaleDeciderResult oneTenantIsBursting(Set<DiscoveryNode> policyNodes,
                                                              String tenant,
                                                              String cause) {
        return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
            new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0f, policyNodes.size()),
            AutoscaleResources.ZERO,
            ScaleDirection.STEADY,
            ScalePriority.OPTIMIZATION,
            String.format(Locale.ROOT,
                "%s, but tenant [%s] accounts for most of this tier's load and is already being throttled; " +
                    "not growing the tier on one tenant's behalf", cause, tenant)
        ));
    }

    @Override
    public boolean appliesTo(Set<NodeRole> roles) {
        // Matches any role whose name begins with "data", plus the "search" role.
        return roles.stream().anyMatch(r ->
            r.roleName().startsWith("data") || r.roleName().equals("search"));
    }
}
