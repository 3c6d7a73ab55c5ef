/*
 * Bundles one policy's combined required capacity, its observed current capacity and every
 * decider's result, and renders them as a single XContent object. The top-level direction,
 * priority and reason come from the required capacity, not from any single decider. Each decider
 * result is written as a named object under "deciders". Nothing here combines the results, because
 * the required capacity arrives already computed.
 */
package io.obronor.autoscale.capacity;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * The full result of evaluating one autoscale policy: each decider's individual result, the
 * required capacity and the currently observed capacity.
 */
public class AutoscaleEvaluation implements ToXContentObject {

	private final String policyName;
	private final AutoscaleCapacity requiredCapacity;
	private final AutoscaleCapacity currentCapacity;
	/**
	 * Map.copyOf rejects null keys or values, so every decider must supply a result object, even
	 * one that abstains.
	 */
	private final Map<String, AutoscaleDeciderResult> deciderResults;

	public AutoscaleEvaluation(String policyName, AutoscaleCapacity requiredCapacity,
	                           AutoscaleCapacity currentCapacity,
	                           Map<String, AutoscaleDeciderResult> deciderResults) {
		this.policyName = Objects.requireNonNull(policyName);
		this.requiredCapacity = Objects.requireNonNull(requiredCapacity);
		this.currentCapacity = Objects.requireNonNull(currentCapacity);
		this.deciderResults = Map.copyOf(deciderResults);
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		builder.startObject();
		builder.field("required_capacity");
		requiredCapacity.toXContent(builder, params);
		builder.field("current_capacity");
		currentCapacity.toXContent(builder, params);
		builder.field("direction", requiredCapacity.direction().name());
		builder.field("priority", requiredCapacity.priority().name());
		builder.field("reason", requiredCapacity.reason());
		builder.startObject("deciders");
		// Map.copyOf gives no defined iteration order, so the order of deciders in the output is
		// not fixed.
		for (Map.Entry<String, AutoscaleDeciderResult> entry : deciderResults.entrySet()) {
			// Each result opens its own object named by its deciderName, so the map key itself is
			// never written.
			entry.getValue().toXContent(builder, params);
		}
		builder.endObject();
		builder.endObject();
		return builder;
	}

	public String policyName() { return policyName; }

	public AutoscaleCapacity requiredCapacity() { return requiredCapacity; }

	public AutoscaleCapacity currentCapacity() { return currentCapacity; }

	public Map<String, AutoscaleDeciderResult> deciderResults() { return deciderResults; }
}
