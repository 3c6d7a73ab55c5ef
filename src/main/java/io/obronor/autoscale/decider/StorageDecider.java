/*
 * Sizes the storage of one autoscale policy's data nodes from their disk usage and returns a
 * scale-up, scale-down or steady capacity. evaluate sums used and total bytes over the policy
 * nodes and adds a watermark buffer to the used bytes to get a reactive need. It then compares
 * that need with capacity in a fixed order: a critical scale-up while an unassigned shard was
 * refused by the allocation deciders, an empty result for no nodes or no capacity, a normal
 * scale-up, a scale-down when the headroom setting leaves spare nodes, and otherwise steady. The
 * buffer comes from the decider's own high_watermark setting when set, else from the cluster's
 * high disk watermark. No state is kept between calls, and every input comes from the context.
 */
package io.obronor.autoscale.decider;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderContext;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.obronor.autoscale.capacity.AutoscaleDeciderService;
import io.obronor.autoscale.capacity.AutoscaleResources;
import io.obronor.autoscale.capacity.ScaleDirection;
import io.obronor.autoscale.capacity.ScalePriority;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.DiskUsage;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.routing.RoutingNodes;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.UnassignedInfo;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.opensearch.cluster.routing.allocation.DiskThresholdSettings;

public class StorageDecider implements AutoscaleDeciderService {

    public static final String NAME = "storage";

    /**
     * Spare capacity, as a percent of the reactive need, that must be exceeded before a scale-down
     * is proposed; bounded to 0 to 100, default 20 when the decider settings leave it out.
     */
    public static final Setting<Integer> HEADROOM_PERCENT =
            Setting.intSetting("headroom_percent", 20, 0, 100,
                    Setting.Property.NodeScope);

    /**
     * Percent of capacity that may be used before the rest counts as buffer, so 85 leaves a 15%
     * buffer. Only an explicitly set value is read; otherwise the cluster's high disk watermark
     * applies.
     */
    public static final Setting<Integer> HIGH_WATERMARK =
            Setting.intSetting("high_watermark", 85, 0, 100,
                    Setting.Property.NodeScope);

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Every result carries NAME, and the branches run in order, so the first rule that matches
     * decides. Example: 4 nodes with 1000 GB in total, 500 GB used and high_watermark 85 give a
     * 150 GB buffer and a 650 GB need; 1000 exceeds 650 plus 20% (780), and ceil(650 / 250) = 3
     * nodes, so the result is DOWN to 3.
     */
    @Override
    public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
        ClusterInfo clusterInfo = context.clusterInfo();
        Settings settings = context.deciderSettings();
        Set<DiscoveryNode> policyNodes = context.policyNodes();

        // Falls back to the setting's declared default, 20, when the decider settings do not set
        // it.
        int headroomPercent = HEADROOM_PERCENT.exists(settings)
                ? HEADROOM_PERCENT.get(settings)
                : HEADROOM_PERCENT.getDefault(Settings.EMPTY);

        // Read once for both the fast path and the rules below.
        long totalUsed = computeTotalUsedBytes(clusterInfo, policyNodes);
        long totalCapacity = computeTotalCapacityBytes(clusterInfo, policyNodes);

        // Fast path: unassigned shards due to disk pressure
        if (hasUnassignedDueToDisk(context)) {
            // The fast path asks for used bytes plus the buffer and for one node more than the
            // policy has now.
            long needed = totalUsed + watermarkBufferBytes(totalCapacity, settings, context);
            // A refused shard is put down to disk pressure only while this tier's usage plus the
            // buffer exceeds its capacity; otherwise another rule or another tier refused it.
            if (needed > totalCapacity) {
                // This is the same sum as the reactive need below, so whenever this fires the
                // NORMAL rule would also fire for a non-empty tier with capacity. This branch
                // raises the priority to CRITICAL and also runs before the empty and zero checks.
                return new AutoscaleDeciderResult(
                        NAME,
                        new AutoscaleCapacity(
                                new AutoscaleResources(new ByteSizeValue(needed), ByteSizeValue.ZERO, 0.0f, policyNodes.size() + 1),
                                AutoscaleResources.ZERO,
                                ScaleDirection.UP,
                                ScalePriority.CRITICAL,
                                "Shards unassigned due to disk pressure; current usage exceeds watermark"
                        )
                );
            }
        }

        // Checked after the fast path: with no policy nodes both sums are 0, and a null capacity
        // reports that there is nothing to size.
        if (policyNodes.isEmpty()) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        // Also reached when no policy node has an entry in the disk usage map; it keeps
        // usedPercent from dividing by zero.
        if (totalCapacity == 0) {
            return new AutoscaleDeciderResult(NAME, null);
        }

        // Recomputed with the same arguments, so it equals the buffer used by the fast path.
        long watermarkBuffer = watermarkBufferBytes(totalCapacity, settings, context);
        long reactiveNeed = totalUsed + watermarkBuffer;
        // Used only in the reason text; for example, 900 of 1000 bytes used gives 90.0.
        double usedPercent = (double) totalUsed / totalCapacity * 100.0;

        // NORMAL: usage plus watermark buffer exceeds allocated capacity
        if (reactiveNeed > totalCapacity) {
            // Example: 900 used, 1000 capacity and a 15% buffer give a need of 1050, which is
            // above 1000. So the result asks for one node more than now, with the need as total
            // storage.
            return new AutoscaleDeciderResult(
                    NAME,
                    new AutoscaleCapacity(
                            new AutoscaleResources(
                                    new ByteSizeValue(reactiveNeed),
                                    ByteSizeValue.ZERO,
                                    0.0f,
                                    policyNodes.size() + 1
                            ),
                            AutoscaleResources.ZERO,
                            ScaleDirection.UP,
                            ScalePriority.NORMAL,
                            formatReason(
                                    "Storage at %.1f%% of capacity; reactive need %s exceeds allocated %s",
                                    usedPercent,
                                    new ByteSizeValue(reactiveNeed),
                                    new ByteSizeValue(totalCapacity)
                            )
                    )
            );
        }

        // Headroom check: would fewer nodes still leave comfortable capacity?
        long headroomThreshold = reactiveNeed + (reactiveNeed * headroomPercent / 100);
        // Integer arithmetic truncates the headroom share. A single node is never reduced, since
        // at least one node is always required.
        if (totalCapacity > headroomThreshold && policyNodes.size() > 1) {
            // An average over the nodes, not the real disk size of any one node.
            long perNodeCapacity = totalCapacity / policyNodes.size();
            // Ceiling division, e.g. (650 + 249) / 250 = 3. Math.max keeps at least one node when
            // the need is 0, and a per-node average of 0 (capacity below the node count) keeps the
            // current count.
            int nodesNeeded = perNodeCapacity > 0
                    ? (int) Math.max(1, (reactiveNeed + perNodeCapacity - 1) / perNodeCapacity)
                    : policyNodes.size();
            // A ceiling equal to the current count is no reduction, so that case stays STEADY.
            if (nodesNeeded < policyNodes.size()) {
                // Reports the reactive need and the ceiling node count; the reason gives capacity
                // minus need as the spare headroom.
                return new AutoscaleDeciderResult(
                        NAME,
                        new AutoscaleCapacity(
                                new AutoscaleResources(
                                        new ByteSizeValue(reactiveNeed),
                                        ByteSizeValue.ZERO,
                                        0.0f,
                                        nodesNeeded
                                ),
                                AutoscaleResources.ZERO,
                                ScaleDirection.DOWN,
                                ScalePriority.OPTIMIZATION,
                                formatReason(
                                        "Storage at %.1f%% of capacity; %s headroom allows reduction from %d to %d nodes",
                                        usedPercent,
                                        new ByteSizeValue(totalCapacity - reactiveNeed),
                                        policyNodes.size(),
                                        nodesNeeded
                                )
                        )
                );
            }
        }

        // STEADY
        return new AutoscaleDeciderResult(
                NAME,
                new AutoscaleCapacity(
                        new AutoscaleResources(
                                new ByteSizeValue(reactiveNeed),
                                ByteSizeValue.ZERO,
                                0.0f,
                                policyNodes.size()
                        ),
                        AutoscaleResources.ZERO,
                        ScaleDirection.STEADY,
                        ScalePriority.OPTIMIZATION,
                        formatReason(
                                "Storage at %.1f%% of capacity; within headroom",
                                usedPercent
                        )
                )
        );
    }

    /**
     * Lists the settings this decider reads from its per-policy settings.
     */
    @Override
    public List<Setting<?>> deciderSettings() {
        return List.of(HEADROOM_PERCENT, HIGH_WATERMARK);
    }

    @Override
    public boolean appliesTo(Set<NodeRole> roles) {
        // Any role whose name begins with "data" qualifies.
        return roles.stream().anyMatch(r -> r.roleName().startsWith("data"));
    }

    /**
     * Walks the unassigned shards and stops at the first whose last allocation attempt ended in
     * DECIDERS_NO. Shards without unassigned info are skipped, and which decider refused is not
     * examined.
     */
    private boolean hasUnassignedDueToDisk(AutoscaleDeciderContext context) {
        RoutingNodes routingNodes = context.clusterState().getRoutingNodes();

        for (RoutingNodes.UnassignedShards.UnassignedIterator it = routingNodes.unassigned().iterator(); it.hasNext(); ) {
            ShardRouting shard = it.next();
            UnassignedInfo info = shard.unassignedInfo();
            if (info != null && info.getLastAllocationStatus() == UnassignedInfo.AllocationStatus.DECIDERS_NO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up each policy node by id in the least-available disk usage map. A node with no entry
     * adds nothing, so an unreported node is left out of this sum and the capacity sum alike.
     */
    private long computeTotalUsedBytes(ClusterInfo clusterInfo, Set<DiscoveryNode> policyNodes) {
        Map<String, DiskUsage> diskUsages = clusterInfo.getNodeLeastAvailableDiskUsages();
        long total = 0;
        for (DiscoveryNode node : policyNodes) {
            DiskUsage usage = diskUsages.get(node.getId());
            if (usage != null) {
                total += usage.getUsedBytes();
            }
        }
        return total;
    }

    /**
     * Same walk as computeTotalUsedBytes but with total bytes, so used and capacity come from the
     * same per-node entries.
     */
    private long computeTotalCapacityBytes(ClusterInfo clusterInfo, Set<DiscoveryNode> policyNodes) {
        Map<String, DiskUsage> diskUsages = clusterInfo.getNodeLeastAvailableDiskUsages();
        long total = 0;
        for (DiscoveryNode node : policyNodes) {
            DiskUsage usage = diskUsages.get(node.getId());
            if (usage != null) {
                total += usage.getTotalBytes();
            }
        }
        return total;
    }

    /**
     * Returns the bytes kept free above usage. With an explicit high_watermark the buffer is the
     * complement of that percent of capacity, e.g. 1000 at 85 gives 150, and at 100 it is 0.
     */
    private long watermarkBufferBytes(long totalCapacity, Settings deciderSettings, AutoscaleDeciderContext context) {
        if (HIGH_WATERMARK.exists(deciderSettings)) {
            int highWatermark = HIGH_WATERMARK.get(deciderSettings);
            return totalCapacity * (100 - highWatermark) / 100;
        }

        // Otherwise the cluster-wide high disk watermark is read from the metadata settings and
        // passed to maxUsedBytesForWatermark with the capacity. The difference is clamped at zero,
        // so a result above capacity yields no buffer.
        String highWatermarkRaw = DiskThresholdSettings.CLUSTER_ROUTING_ALLOCATION_HIGH_DISK_WATERMARK_SETTING
                .get(context.clusterState().metadata().settings());
        long maxUsedBytes = DiskThresholdSettings.maxUsedBytesForWatermark(highWatermarkRaw, totalCapacity);
        return Math.max(0, totalCapacity - maxUsedBytes);
    }

    /**
     * Locale.ROOT keeps the decimal point fixed, so 90.0 never prints as 90,0 under another
     * default locale.
     */
    private static String formatReason(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }
}
