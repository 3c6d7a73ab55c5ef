/*
 * Carries one decider's name together with either the capacity it requires or null when it
 * abstains, and moves that pair over the wire and into XContent. The stream constructor reads the
 * fields in the same order writeTo writes them, name first and then the optional capacity, so the
 * two must change together. toXContent writes an object keyed by the decider name, which lets
 * AutoscaleEvaluation nest many results inside one "deciders" object.
 */
package io.obronor.autoscale.capacity;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * The outcome produced by a single {@link AutoscaleDeciderService}: the capacity it requires,
 * or {@code null} when it abstains (has no opinion).
 */
public class AutoscaleDeciderResult implements Writeable, ToXContentObject {

	private final String deciderName;

	private final AutoscaleCapacity requiredCapacity;

	public AutoscaleDeciderResult(String deciderName, AutoscaleCapacity requiredCapacity) {
		this.deciderName = Objects.requireNonNull(deciderName);
		// A null capacity is accepted here; isAbstain and the ABSTAIN branch of toXContent both
		// test for it.
		this.requiredCapacity = requiredCapacity;
	}

	public AutoscaleDeciderResult(StreamInput in) throws IOException {
		this.deciderName = in.readString();
		// readOptionalWriteable pairs with writeOptionalWriteable below, so a null capacity
		// survives the round trip.
		this.requiredCapacity = in.readOptionalWriteable(AutoscaleCapacity::new);
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeString(deciderName);
		out.writeOptionalWriteable(requiredCapacity);
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		// This opens a named field object, so the caller must already be inside an open object.
		builder.startObject(deciderName);
		if (requiredCapacity != null) {
			builder.field("direction", requiredCapacity.direction().name());
			builder.field("priority", requiredCapacity.priority().name());
			builder.field("reason", requiredCapacity.reason());
			builder.field("required_capacity");
			requiredCapacity.toXContent(builder, params);
		} else {
			// An abstaining result gets a fixed direction string that is not a ScaleDirection
			// name, and it has no priority field.
			builder.field("direction", "ABSTAIN");
			builder.field("reason", "decider has no opinion");
		}
		builder.endObject();
		return builder;
	}

	public String deciderName() { return deciderName; }

	public AutoscaleCapacity requiredCapacity() { return requiredCapacity; }

	public boolean isAbstain() { return requiredCapacity == null; }
}
