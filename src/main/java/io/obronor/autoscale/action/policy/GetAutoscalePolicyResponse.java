/*
 * Carries autoscale policies back from a get request, keyed by policy name. On the wire it is a
 * count followed by each policy, read back in the same order. For XContent output it is rendered
 * as one "policies" object.
 */
package io.obronor.autoscale.action.policy;

import io.obronor.autoscale.policy.AutoscalePolicy;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetAutoscalePolicyResponse extends ActionResponse implements ToXContentObject {
    private final Map<String, AutoscalePolicy> policies;

    public GetAutoscalePolicyResponse(Map<String, AutoscalePolicy> policies) {
        // Wraps the caller's map in a read-only view without copying it, so later changes to that
        // map still show through policies().
        this.policies = Collections.unmodifiableMap(policies);
    }

    public GetAutoscalePolicyResponse(StreamInput in) throws IOException {
        super(in);
        int size = in.readVInt();
        Map<String, AutoscalePolicy> mutable = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            AutoscalePolicy policy = new AutoscalePolicy(in);
            // Keys are rebuilt from each policy's own name because writeTo sends no keys. A
            // repeated name replaces the earlier entry, leaving fewer entries than size.
            mutable.put(policy.name(), policy);
        }
        this.policies = Collections.unmodifiableMap(mutable);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(policies.size());
        for (AutoscalePolicy policy : policies.values()) {
            policy.writeTo(out);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startObject("policies");
        for (Map.Entry<String, AutoscalePolicy> entry : policies.entrySet()) {
            // Writes the key as a field name and lets the policy write its own value. An empty map
            // yields an empty "policies" object.
            builder.field(entry.getKey());
            entry.getValue().toXContent(builder, params);
        }
        builder.endObject();
        builder.endObject();
        return builder;
    }

    public Map<String, AutoscalePolicy> policies() {
        return policies;
    }
}
