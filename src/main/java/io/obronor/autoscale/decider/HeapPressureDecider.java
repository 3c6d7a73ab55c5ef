/*
 * Recommends a node count for a policy from the worst old-generation heap occupancy measured right
 * after a collection on the policy's nodes. evaluate resolves both watermarks, scans each policy
 * node's memory pools for the old pool's last-GC usage, and keeps the highest reading with its
 * node name. That reading is compared with the critical watermark first and the high watermark
 * second; either match asks for one extra node, and otherwise the count holds. No state is kept
 * between calls.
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
import io.skylite.core.monitor.jvm.JvmStats;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HeapPressureDecider implements AutoscaleDeciderService {

    public static final String NAME = "heap_pressure";

    /** Post-GC old-gen occupancy at or above which the decider recommends scale-up. */
    public static final Setting<Double> HIGH_WATERMARK =
            Setting.doubleSetting("high_watermark", 0.75, 0.0, 1.0, Setting.Property.NodeScope);

    /** Post-GC old-gen occupancy at or above which the collector is judged to be starving. */
    public static final Setting<Double> CRITICAL_WATERMARK =
            Setting.doubleSetting("critical_watermark", 0.90, 0.0, 1.0, Setting.Property.NodeScope);

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
        Map<String, NodeStats> nodeStatsMap = context.nodeStats();
        // With no node stats at all, the result carries no capacity and no setting is read.
        if (nodeStatsMap.isEmpty()) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        Settings settings = context.deciderSettings();
        // A watermark missing from the decider settings falls back to its declared default (0.75
        // high, 0.90 critical), and the setting bounds keep each value between 0.0 and 1.0.
        double highWatermark = HIGH_WATERMARK.exists(settings)
                ? HIGH_WATERMARK.get(settings)
                : HIGH_WATERMARK.getDefault(Settings.EMPTY);
        double criticalWatermark = CRITICAL_WATERMARK.exists(settings)
                ? CRITICAL_WATERMARK.get(settings)
                : CRITICAL_WATERMARK.getDefault(Settings.EMPTY);

        Set<DiscoveryNode> policyNodes = context.policyNodes();
        // Starting below zero lets the first non-negative reading, even 0%, become the worst; ties
        // keep the node that reached the value first.
        double worstOldGenOccupancy = -1;
        String worstNode = null;
        boolean sawPostGcStats = false;

        for (DiscoveryNode node : policyNodes) {
            NodeStats stats = nodeStatsMap.get(node.getId());
            // Nodes missing from the stats map or lacking JVM memory data are skipped, counting
            // neither as healthy nor as loaded.
            if (stats == null || stats.getJvm() == null || stats.getJvm().getMem() == null) {
                continue;
            }

            for (JvmStats.MemoryPool pool : stats.getJvm().getMem()) {
                // Only the old generation's post-GC usage is considered.
                if (!"old".equals(pool.getName()) || pool.getLastGcStats() == null) {
                    continue;
                }
                short usagePercent = pool.getLastGcStats().getUsagePercent();
                // Negative percentages are ignored entirely, so they also leave sawPostGcStats
                // unset.
                if (usagePercent < 0) {
                    continue;
                }
                sawPostGcStats = true;
                // The percentage becomes a fraction to match the watermarks, e.g. 92 becomes 0.92.
                double occupancy = usagePercent / 100.0;
                if (occupancy > worstOldGenOccupancy) {
                    worstOldGenOccupancy = occupancy;
                    worstNode = node.getName();
                }
            }
        }

        if (!sawPostGcStats) {
            // Without any post-GC reading there is nothing to decide on.
            return new AutoscaleDeciderResult(NAME, null);
        }

        // Critical is tested first, so 0.92 with the defaults gives CRITICAL even though it also
        // passes 0.75; with 3 policy nodes the requested count is 4. Memory and processor fields
        // stay zero because only the node count is expressed.
        if (worstOldGenOccupancy >= criticalWatermark) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                    new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, policyNodes.size() + 1),
                    AutoscaleResources.ZERO, ScaleDirection.UP, ScalePriority.CRITICAL,
                    String.format(Locale.ROOT,
                            "Node [%s] still holds %.0f%% of its old generation after a collection, at or above the critical watermark of %.0f%%: the collector is no longer reclaiming and the heap is running out",
                            worstNode, worstOldGenOccupancy * 100, criticalWatermark * 100)
            ));
        }

        // A reading between the watermarks, e.g. 0.80 with the defaults, gives NORMAL priority and
        // still asks for one node more than the policy holds.
        if (worstOldGenOccupancy >= highWatermark) {
            return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                    new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, policyNodes.size() + 1),
                    AutoscaleResources.ZERO, ScaleDirection.UP, ScalePriority.NORMAL,
                    String.format(Locale.ROOT,
                            "Node [%s] still holds %.0f%% of its old generation after a collection, above the high watermark of %.0f%%",
                            worstNode, worstOldGenOccupancy * 100, highWatermark * 100)
            ));
        }

        // Below the high watermark the requested count equals the current policy size.
        return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(
                new AutoscaleResources(ByteSizeValue.ZERO, ByteSizeValue.ZERO, 0.0f, policyNodes.size()),
                AutoscaleResources.ZERO, ScaleDirection.STEADY, ScalePriority.OPTIMIZATION,
                String.format(Locale.ROOT,
                        "Heap reclaims normally; worst post-GC old-gen occupancy is %.0f%%, below the high watermark of %.0f%%",
                        worstOldGenOccupancy * 100, highWatermark * 100)
        ));
    }

    @Override
    public List<Setting<?>> deciderSettings() {
        return List.of(HIGH_WATERMARK, CRITICAL_WATERMARK);
    }

    @Override
    public boolean appliesTo(Set<NodeRole> roles) {
        // Roles match by name prefix, so any role whose name begins with "data" qualifies.
        return roles.stream().anyMatch(r -> r.roleName().startsWith("data"));
    }
}
