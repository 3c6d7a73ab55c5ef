/*
 * Estimates how much heap the cluster-manager nodes need from the cluster state, then compares
 * that estimate with the largest heap those nodes report. evaluate reads seven integer settings
 * and counts indices, shard copies and nodes. It turns each count into gigabytes with a ceiling
 * division, takes the largest, and clamps the result to the min and max settings. It then scans
 * the policy nodes' stats for the largest max heap and the highest heap-used percent, and abstains
 * when no node has JVM memory stats. The required heap becomes an up, down or steady capacity
 * whose per-node memory is twice the heap.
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
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sizes the cluster-manager heap from cluster state: index count, total shard count and node
 * count against configurable conversion rates, clamped between a floor and a ceiling.
 *
 * <p>Scale-up is critical when the manager heap usage reaches the high watermark, otherwise
 * normal. Scale-down is optimization-only and only when the requirement falls below the
 * current heap minus the configured buffer. Without manager heap stats the decider abstains.
 */
public class ClusterManagerCapacityDecider implements AutoscaleDeciderService {

	public static final String NAME = "cluster_manager";

	/**
	 * This is a binary gigabyte, used both to turn reported heap bytes into whole gigabytes and to
	 * build the result's byte sizes.
	 */
	private static final long GB = 1024L * 1024L * 1024L;

	/**
	 * Each HEAP_PER_* rate is how many indices, shard copies or nodes one gigabyte of heap covers,
	 * and the minimum of 1 keeps ceilDiv from dividing by zero. For example, 7000 indices at 3000
	 * per GB need 3GB.
	 */
	public static final Setting<Integer> HEAP_PER_INDICES = Setting.intSetting("heap_per_indices", 3000, 1,
			Integer.MAX_VALUE, Setting.Property.NodeScope);
	public static final Setting<Integer> HEAP_PER_SHARDS = Setting.intSetting("heap_per_shards", 30000, 1,
			Integer.MAX_VALUE, Setting.Property.NodeScope);
	public static final Setting<Integer> HEAP_PER_NODES = Setting.intSetting("heap_per_nodes", 30, 1,
			Integer.MAX_VALUE, Setting.Property.NodeScope);
	public static final Setting<Integer> MIN_HEAP_GB = Setting.intSetting("min_heap_gb", 1, 1, 1024,
			Setting.Property.NodeScope);
	public static final Setting<Integer> MAX_HEAP_GB = Setting.intSetting("max_heap_gb", 31, 1, 1024,
			Setting.Property.NodeScope);
	public static final Setting<Integer> HEAP_HIGH_WATERMARK = Setting.intSetting("heap_high_watermark", 85, 1, 100,
			Setting.Property.NodeScope);
	public static final Setting<Integer> SCALE_DOWN_BUFFER_PERCENT = Setting.intSetting("scale_down_buffer_percent",
			25, 0, 100, Setting.Property.NodeScope);

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context) {
		Set<DiscoveryNode> managers = context.policyNodes();
		// A policy with no nodes has nothing to size, so the decider abstains.
		if (managers.isEmpty()) {
			return new AutoscaleDeciderResult(NAME, null);
		}

		Settings s = context.deciderSettings();
		int heapPerIndices = getInt(HEAP_PER_INDICES, s);
		int heapPerShards = getInt(HEAP_PER_SHARDS, s);
		int heapPerNodes = getInt(HEAP_PER_NODES, s);
		int minHeapGb = getInt(MIN_HEAP_GB, s);
		int maxHeapGb = getInt(MAX_HEAP_GB, s);
		int highWatermark = getInt(HEAP_HIGH_WATERMARK, s);
		int bufferPercent = getInt(SCALE_DOWN_BUFFER_PERCENT, s);

		ClusterState cs = context.clusterState();
		int indexCount = cs.metadata().indices().size();
		long shardCount = 0;
		for (IndexMetadata im : cs.metadata().indices().values()) {
			// Every shard copy is counted, so 5 primaries with 1 replica add 10. The long cast
			// keeps the product from overflowing int.
			shardCount += (long) im.getNumberOfShards() * (1 + im.getNumberOfReplicas());
		}
		int nodeCount = cs.nodes().getSize();

		// For example, 2000 indices (1GB), 90000 shard copies (3GB), 12 nodes (1GB) and a floor of
		// 1 give 3GB.
		long requiredHeapGb = max(
				ceilDiv(indexCount, heapPerIndices),
				ceilDiv(shardCount, heapPerShards),
				ceilDiv(nodeCount, heapPerNodes),
				minHeapGb);
		// Math.min is applied last, so if min_heap_gb is set above max_heap_gb, the ceiling wins.
		requiredHeapGb = Math.min(Math.max(requiredHeapGb, minHeapGb), maxHeapGb);

		long currentHeapMaxBytes = 0;
		int maxUtilPercent = 0;
		boolean haveStats = false;
		for (DiscoveryNode n : managers) {
			NodeStats ns = context.nodeStats().get(n.getId());
			// Nodes that lack stats, JVM data or memory data are skipped instead of failing the
			// evaluation, and one node with stats is enough to proceed.
			if (ns == null || ns.getJvm() == null || ns.getJvm().getMem() == null) continue;
			haveStats = true;
			// The largest heap sets the current size, and the busiest manager's usage drives the
			// priority.
			currentHeapMaxBytes = Math.max(currentHeapMaxBytes, ns.getJvm().getMem().getHeapMax().getBytes());
			maxUtilPercent = Math.max(maxUtilPercent, ns.getJvm().getMem().getHeapUsedPercent());
		}
		// A reported max heap of zero bytes is treated the same as missing stats.
		if (!haveStats || currentHeapMaxBytes == 0) {
			return new AutoscaleDeciderResult(NAME, null);
		}
		// Integer division floors, so a 1.5GB heap counts as 1GB, and the floor of 1 keeps a
		// sub-gigabyte heap from reading as 0.
		long currentHeapGb = Math.max(1, currentHeapMaxBytes / GB);

		// Node memory is sized at twice the required heap.
		long requiredNodeMemBytes = requiredHeapGb * 2 * GB;
		AutoscaleResources node = new AutoscaleResources(ByteSizeValue.ZERO,
				new ByteSizeValue(requiredNodeMemBytes), 0f, 1);
		// The total multiplies per-node memory by every policy node, including nodes that had no
		// stats. For example, a 4GB heap on 3 managers gives 8GB per node and 24GB in total.
		AutoscaleResources total = new AutoscaleResources(ByteSizeValue.ZERO,
				new ByteSizeValue(requiredNodeMemBytes * managers.size()), 0f, managers.size());

		if (requiredHeapGb > currentHeapGb) {
			// The priority is CRITICAL only when some manager's heap use is at or above the
			// watermark, which is 85% by default.
			ScalePriority priority = maxUtilPercent >= highWatermark
					? ScalePriority.CRITICAL : ScalePriority.NORMAL;
			return result(node, total, ScaleDirection.UP, priority,
					reason("Cluster state needs %dGB manager heap (%d indices, %d shards, %d nodes); "
							+ "current %dGB, heap at %d%%",
							requiredHeapGb, indexCount, shardCount, nodeCount, currentHeapGb, maxUtilPercent));
		}
		// This uses integer arithmetic. A 16GB heap with a 25% buffer gives 16 - 4 = 12, so only
		// 11GB or less scales down. At 3GB the buffer rounds to 0, so the threshold stays at 3.
		long downThresholdGb = currentHeapGb - (currentHeapGb * bufferPercent / 100);
		if (requiredHeapGb < downThresholdGb) {
			return result(node, total, ScaleDirection.DOWN, ScalePriority.OPTIMIZATION,
					reason("Cluster state needs only %dGB manager heap (%d indices, %d shards); "
							+ "current %dGB exceeds it beyond the %d%% buffer",
							requiredHeapGb, indexCount, shardCount, currentHeapGb, bufferPercent));
		}
		// This is reached when the requirement lies between the down threshold and the current
		// heap, inclusive. The capacity still carries the computed requirement.
		return result(node, total, ScaleDirection.STEADY, ScalePriority.OPTIMIZATION,
				reason("Manager heap %dGB adequate for %d indices, %d shards, %d nodes (heap at %d%%)",
						currentHeapGb, indexCount, shardCount, nodeCount, maxUtilPercent));
	}

	@Override
	public List<Setting<?>> deciderSettings() {
		return List.of(HEAP_PER_INDICES, HEAP_PER_SHARDS, HEAP_PER_NODES,
				MIN_HEAP_GB, MAX_HEAP_GB, HEAP_HIGH_WATERMARK, SCALE_DOWN_BUFFER_PERCENT);
	}

	@Override
	public boolean appliesTo(Set<NodeRole> roles) {
		// The role is matched by its name string, so a node set that has cluster_manager among
		// other roles also qualifies.
		return roles.stream().anyMatch(r -> r.roleName().equals("cluster_manager"));
	}

	private static AutoscaleDeciderResult result(AutoscaleResources node, AutoscaleResources total,
	                                             ScaleDirection direction, ScalePriority priority, String reason) {
		return new AutoscaleDeciderResult(NAME, new AutoscaleCapacity(total, node, direction, priority, reason));
	}

	private static int getInt(Setting<Integer> setting, Settings settings) {
		return setting.exists(settings) ? setting.get(settings) : setting.getDefault(Settings.EMPTY);
	}

	private static long ceilDiv(long numerator, long denominator) {
		// A count of zero yields 0, so an empty cluster state leaves minHeapGb as the deciding
		// term.
		if (numerator <= 0 || denominator <= 0) {
			return 0;
		}
		// This rounds up without floating point: (7000 + 2999) / 3000 = 3.
		return (numerator + denominator - 1) / denominator;
	}

	private static long max(long a, long b, long c, long d) {
		return Math.max(Math.max(a, b), Math.max(c, d));
	}

	private static String reason(String format, Object... args) {
		// Locale.ROOT keeps the number formatting independent of the host locale.
		return String.format(Locale.ROOT, format, args);
	}
}
