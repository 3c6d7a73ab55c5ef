package io.obronor.autoscale.capacity;

import io.obronor.autoscale.policy.AutoscalePolicy;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.DiskUsage;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.TenantLoad;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The core capacity engine of the autoscaler.
 *
 * <p>A {@code AutoscaleCapacityService} aggregates multiple
 * {@link AutoscaleDeciderService}s into a single
 * requirement for a given policy. Each decider evaluates its own
 * concern using the cluster state, disk usage, node stats and
 * tenant load data.</p>
 *
 * <p>Results are aggregated: the decider with the highest-priority
 * result wins; when priorities tie, the highest direction takes
 * precedence (UP > STEADY > DOWN), and resources are maximized
 * when directions match.</p>
 */
public class AutoscaleCapacityService {

    private final List<AutoscaleDeciderService> deciders;

    /**
     * Creates the capacity service with the given deciders.
     *
     * @param deciders the {@link AutoscaleDeciderService} implementations to consult
     */
    public AutoscaleCapacityService(List<AutoscaleDeciderService> deciders) {
        // Copied so later changes to the caller's list do not affect evaluation; null deciders are
        // rejected here.
        this.deciders = List.copyOf(Objects.requireNonNull(deciders));
    }

    /**
     * Evaluates a policy against the current cluster state, returning
     * the aggregated capacity requirement.
     *
     * @param policy           the autoscaling policy
     * @param clusterState     the current cluster state
     * @param clusterInfo      disk usage information
     * @param nodeStats        per-node stats (memory, OS, indices)
     * @param nodeProcessors   per-node processor counts
     * @return the evaluation result with aggregated capacity
     */
    public AutoscaleEvaluation evaluate(AutoscalePolicy policy,
            ClusterState clusterState,
            ClusterInfo clusterInfo,
            Map<String, NodeStats> nodeStats,
            Map<String, Integer> nodeProcessors) {
        // Evaluates with empty tenant load and rejection maps, so deciders see no tenant data.
        return evaluate(policy, clusterState, clusterInfo, nodeStats, nodeProcessors,
                Map.of(), Map.of(), Map.of());
    }

    /**
     * Evaluates a policy with tenant load, rejection, and pool-rejection
     * data, which are passed through to each decider.
     *
     * @param tenantLoad           tenant load data; empty when unavailable
     * @param tenantRejections     tenant rejection counts; empty when unavailable
     * @param tenantPoolRejections tenant pool rejection counts; empty when unavailable
     */
    public AutoscaleEvaluation evaluate(AutoscalePolicy policy,
            ClusterState clusterState,
            ClusterInfo clusterInfo,
            Map<String, NodeStats> nodeStats,
            Map<String, Integer> nodeProcessors,
            Map<String, TenantLoad> tenantLoad,
            Map<String, Long> tenantRejections,
            Map<String, Long> tenantPoolRejections) {
        // Filter to nodes that match the policy's roles
        var policyRoles = policy.roles();
        // Only data nodes are considered, so a role shared only by non-data nodes yields an empty
        // tier.
        var policyNodes = filterNodesByRole(clusterState, policyRoles);

        // Build current capacity from existing nodes
        var currentCapacity = computeCurrentCapacity(
            policyNodes, clusterInfo, nodeStats, nodeProcessors);

        // Collect per-decider results
        Map<String, AutoscaleDeciderResult> deciderResults = new LinkedHashMap<>();
        AutoscaleCapacity aggregated = null;

        // Deciders run in list order; on full ties the earlier decider's result wins the
        // aggregation.
        for (var decider : deciders) {
            // Skip deciders not applicable to this policy's roles
            if (!decider.appliesTo(policyRoles)) {
                continue;
            }

            // Get per-decider settings.
            Settings deciderSettings = policy.deciderSettings(decider.name());

            // Every decider gets the same current capacity, computed once before the loop.
            AutoscaleDeciderContext context = new AutoscaleDeciderContext(
                clusterState, clusterInfo, policyNodes,
                currentCapacity, deciderSettings, nodeStats,
                tenantLoad, tenantRejections, tenantPoolRejections);

            AutoscaleDeciderResult result = decider.evaluate(context);
            // Abstaining results are still recorded, so the evaluation lists every applicable
            // decider.
            deciderResults.put(decider.name(), result);

            // Aggregate non-abstaining results
            if (!result.isAbstain()) {
                aggregated = AutoscaleCapacity.max(aggregated, result.requiredCapacity());
            }
        }

        // If all deciders abstained, emit a zero-requirement steady-state capacity
        if (aggregated == null) {
            // Also reached when no decider applies to the policy's roles, not only when all
            // abstain.
            aggregated = new AutoscaleCapacity(
                AutoscaleResources.ZERO,
                AutoscaleResources.ZERO,
                ScaleDirection.STEADY,
                ScalePriority.OPTIMIZATION,
                "All deciders abstained"
            );
        }

        return new AutoscaleEvaluation(
            policy.name(),
            aggregated,
            currentCapacity,
            Collections.unmodifiableMap(deciderResults)
        );
    }

    /**
     * Evaluates all policies and returns a map of policy name to evaluation.
     *
     * @param policies       the policies to evaluate
     * @param clusterState   the current cluster state
     * @param clusterInfo    disk usage information
     * @param nodeStats      per-node stats
     * @param nodeProcessors per-node processor counts
     * @return ordered map of policy name to evaluation (preserves insertion order)
     */
    public Map<String, AutoscaleEvaluation> evaluateAll(
            List<AutoscalePolicy> policies,
            ClusterState clusterState,
            ClusterInfo clusterInfo,
            Map<String, NodeStats> nodeStats,
            Map<String, Integer> nodeProcessors) {
        return evaluateAll(policies, clusterState, clusterInfo, nodeStats, nodeProcessors,
                Map.of(), Map.of(), Map.of());
    }

    /**
     * Evaluates all policies with tenant load, rejection, and pool-rejection data.
     */
    public Map<String, AutoscaleEvaluation> evaluateAll(
            List<AutoscalePolicy> policies,
            ClusterState clusterState,
            ClusterInfo clusterInfo,
            Map<String, NodeStats> nodeStats,
            Map<String, Integer> nodeProcessors,
            Map<String, TenantLoad> tenantLoad,
            Map<String, Long> tenantRejections,
            Map<String, Long> tenantPoolRejections) {
        // Keyed by policy name: two policies with the same name leave only the later evaluation.
        Map<String, AutoscaleEvaluation> results = new LinkedHashMap<>();
        for (var policy : policies) {
            var evaluation = evaluate(policy, clusterState, clusterInfo, nodeStats, nodeProcessors,
                    tenantLoad, tenantRejections, tenantPoolRejections);
            results.put(policy.name(), evaluation);
        }
        return Collections.unmodifiableMap(results);
    }

    /**
     * Filters the cluster's data nodes to those whose roles intersect with the given role set.
     */
    private Set<DiscoveryNode> filterNodesByRole(ClusterState state, Set<NodeRole> roles) {
        // A node is included if any one of its roles is in the policy's set, so a node can belong
        // to several tiers.
        return state.nodes().getDataNodes().values().stream()
            .filter(node -> node.getRoles().stream().anyMatch(roles::contains))
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Computes the current capacity from the policy's matching nodes.
     * This is the tier's capacity as-is, without any autoscaler adjustments.
     */
    private AutoscaleCapacity computeCurrentCapacity(
            Set<DiscoveryNode> nodes,
            ClusterInfo clusterInfo,
            Map<String, NodeStats> nodeStats,
            Map<String, Integer> nodeProcessors) {

        // Returning early avoids the MAX_VALUE minimums below being reported for an empty tier.
        if (nodes.isEmpty()) {
            return new AutoscaleCapacity(
                AutoscaleResources.ZERO,
                AutoscaleResources.ZERO,
                ScaleDirection.STEADY,
                ScalePriority.OPTIMIZATION,
                "No nodes in this tier"
            );
        }

        long totalStorageBytes = 0;
        // Minimums start at MAX_VALUE so the first reporting node sets them.
        long minNodeStorageBytes = Long.MAX_VALUE;
        long totalMemoryBytes = 0;
        long minNodeMemoryBytes = Long.MAX_VALUE;
        float totalProcessors = 0;
        float minNodeProcessors = Float.MAX_VALUE;

        Map<String, DiskUsage> diskUsages = clusterInfo.getNodeLeastAvailableDiskUsages();

        for (var node : nodes) {
            // Storage from DiskUsage
            var usage = diskUsages.get(node.getId());
            // Nodes with no disk usage entry add nothing to storage but still count as nodes, so
            // totals can understate a tier.
            if (usage != null) {
                totalStorageBytes += usage.getTotalBytes();
                minNodeStorageBytes = Math.min(minNodeStorageBytes, usage.getTotalBytes());
            }

            // Memory from node stats
            var ns = nodeStats.get(node.getId());
            // Memory is skipped unless stats, OS and memory data are all present for the node.
            if (ns != null && ns.getOs() != null && ns.getOs().getMem() != null) {
                long memBytes = ns.getOs().getMem().getTotal().getBytes();
                totalMemoryBytes += memBytes;
                minNodeMemoryBytes = Math.min(minNodeMemoryBytes, memBytes);
            }

            // Processors from the per-node processor counts
            Integer procs = nodeProcessors.get(node.getId());
            if (procs != null) {
                totalProcessors += procs;
                minNodeProcessors = Math.min(minNodeProcessors, procs);
            }
        }

        // Fix up MAX_VALUE sentinels for nodes without data
        if (minNodeStorageBytes == Long.MAX_VALUE) minNodeStorageBytes = 0;
        if (minNodeMemoryBytes == Long.MAX_VALUE) minNodeMemoryBytes = 0;
        if (minNodeProcessors == Float.MAX_VALUE) minNodeProcessors = 0;

        // Counts every matched node, including ones that reported no resources.
        int nodeCount = nodes.size();

        var totalResources = new AutoscaleResources(
            new ByteSizeValue(totalStorageBytes),
            new ByteSizeValue(totalMemoryBytes),
            totalProcessors,
            nodeCount
        );

        // Describes the smallest node, so the per-node node count is 1.
        var nodeResources = new AutoscaleResources(
            new ByteSizeValue(minNodeStorageBytes),
            new ByteSizeValue(minNodeMemoryBytes),
            minNodeProcessors,
            1
        );

        return new AutoscaleCapacity(
            totalResources,
            nodeResources,
            ScaleDirection.STEADY,
            ScalePriority.OPTIMIZATION,
            "Current capacity: " + nodeCount + " nodes, "
                + new ByteSizeValue(totalStorageBytes) + " total storage"
        );
    }

    /**
     * Returns the registered deciders.
     */
    public List<AutoscaleDeciderService> deciders() {
        return deciders;
    }
}
