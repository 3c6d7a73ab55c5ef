package io.obronor.autoscale.capacity;

import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.settings.Setting;

import java.util.List;
import java.util.Set;

/**
 * A single decider that determines autoscaling capacity for one workload type. Each decider
 * examines the evaluation context and returns the capacity it alone needs, or abstains. Each
 * also contributes its own {@link Setting}s via {@link #deciderSettings()}.
 */
public interface AutoscaleDeciderService {

	/** Identifier for this decider. */
	String name();

	/**
	 * Compute the capacity this decider alone requires for the policy described by
	 * {@code context}, or return a result without capacity to abstain.
	 */
	AutoscaleDeciderResult evaluate(AutoscaleDeciderContext context);

	/** Decider-scoped settings this decider contributes. */
	List<Setting<?>> deciderSettings();

	/** Whether this decider applies to a policy whose nodes have the given roles. */
	boolean appliesTo(Set<NodeRole> roles);
}
