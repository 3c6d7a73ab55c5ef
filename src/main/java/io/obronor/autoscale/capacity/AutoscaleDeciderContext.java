package io.obronor.autoscale.capacity;

import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.TenantLoad;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable input handed to an {@link AutoscaleDeciderService} on evaluation: the cluster
 * state and info, the policy's nodes, the current capacity, the decider settings and the
 * optional per-node stats and per-tenant load data.
 */
public class AutoscaleDeciderContext {

	private final ClusterState clusterState;
	private final ClusterInfo clusterInfo;
	private final Set<DiscoveryNode> policyNodes;
	private final AutoscaleCapacity currentCapacity;
	private final Settings deciderSettings;
	private final Map<String, NodeStats> nodeStats;
	private final Map<String, TenantLoad> tenantLoad;
	private final Map<String, Long> tenantRejections;
	private final Map<String, Long> tenantPoolRejections;

	/**
	 * Defaults to no node stats and no tenant data, so deciders that depend on stats will find
	 * nothing to read.
	 */
	public AutoscaleDeciderContext(ClusterState clusterState, ClusterInfo clusterInfo, Set<DiscoveryNode> policyNodes,
			AutoscaleCapacity currentCapacity, Settings deciderSettings) {
		this(clusterState, clusterInfo, policyNodes, currentCapacity, deciderSettings, Map.of());
	}

	/**
	 * Leaves all three tenant maps empty.
	 */
	public AutoscaleDeciderContext(ClusterState clusterState, ClusterInfo clusterInfo, Set<DiscoveryNode> policyNodes,
			AutoscaleCapacity currentCapacity, Settings deciderSettings, Map<String, NodeStats> nodeStats) {
		this(clusterState, clusterInfo, policyNodes, currentCapacity, deciderSettings, nodeStats,
				Map.of(), Map.of(), Map.of());
	}

	/**
	 * Nulls are allowed only for the four map arguments, which become empty maps. Every other
	 * argument must be non-null.
	 */
	public AutoscaleDeciderContext(ClusterState clusterState, ClusterInfo clusterInfo, Set<DiscoveryNode> policyNodes,
			AutoscaleCapacity currentCapacity, Settings deciderSettings, Map<String, NodeStats> nodeStats,
			Map<String, TenantLoad> tenantLoad, Map<String, Long> tenantRejections,
			Map<String, Long> tenantPoolRejections) {
		this.clusterState = Objects.requireNonNull(clusterState);
		this.clusterInfo = Objects.requireNonNull(clusterInfo);
		// Set.copyOf throws on a null set or a null element, and collapses duplicates. Later
		// changes to the caller's set are not seen here.
		this.policyNodes = Set.copyOf(policyNodes);
		this.currentCapacity = Objects.requireNonNull(currentCapacity);
		this.deciderSettings = Objects.requireNonNull(deciderSettings);
		// Map.copyOf throws on null keys or values and gives an unmodifiable copy. Callers may
		// pass a map they keep mutating.
		this.nodeStats = nodeStats != null ? Map.copyOf(nodeStats) : Map.of();
		this.tenantLoad = tenantLoad != null ? Map.copyOf(tenantLoad) : Map.of();
		this.tenantRejections = tenantRejections != null ? Map.copyOf(tenantRejections) : Map.of();
		this.tenantPoolRejections = tenantPoolRejections != null ? Map.copyOf(tenantPoolRejections) : Map.of();
	}

	public ClusterState clusterState() { return clusterState; }

	public ClusterInfo clusterInfo() { return clusterInfo; }

	/** The policy's nodes. */
	public Set<DiscoveryNode> policyNodes() { return policyNodes; }

	/** The policy's current capacity. */
	public AutoscaleCapacity currentCapacity() { return currentCapacity; }

	/** The policy's decider-scoped settings. */
	public Settings deciderSettings() { return deciderSettings; }

	/** Per-node stats, keyed by node id. May be empty. */
	public Map<String, NodeStats> nodeStats() { return nodeStats; }

	/** Per-tenant load. May be empty. */
	public Map<String, TenantLoad> tenantLoad() { return tenantLoad; }

	/** Per-tenant rejection counts. May be empty. */
	public Map<String, Long> tenantRejections() { return tenantRejections; }

	/** Per-tenant pool rejection counts. May be empty. */
	public Map<String, Long> tenantPoolRejections() { return tenantPoolRejections; }
}
