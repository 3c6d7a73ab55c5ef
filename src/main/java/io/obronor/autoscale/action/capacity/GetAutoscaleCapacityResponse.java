/*
 * Carries per-policy capacity evaluations between nodes and renders them as JSON. On the wire it
 * writes a count, then, for each evaluation, its policy name, required capacity, current capacity,
 * a decider count and each decider result. The stream constructor reads the same sequence back
 * into insertion-ordered maps, so policy order and decider order survive the round trip. Both
 * constructors store the map read-only.
 */
package io.obronor.autoscale.action.capacity;

import io.obronor.autoscale.capacity.AutoscaleCapacity;
import io.obronor.autoscale.capacity.AutoscaleDeciderResult;
import io.obronor.autoscale.capacity.AutoscaleEvaluation;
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

/**
 * Response containing capacity evaluations for one or more autoscale policies.
 * Maps policy names to their {@link AutoscaleEvaluation} results.
 */
public class GetAutoscaleCapacityResponse extends ActionResponse implements ToXContentObject {

    private final Map<String, AutoscaleEvaluation> evaluations;

    public GetAutoscaleCapacityResponse(Map<String, AutoscaleEvaluation> evaluations) {
        // unmodifiableMap gives a read-only view, not a copy, so later changes the caller makes to
        // the passed map still show through evaluations().
        this.evaluations = Collections.unmodifiableMap(evaluations);
    }

    public GetAutoscaleCapacityResponse(StreamInput in) throws IOException {
        super(in);
        int size = in.readVInt();
        Map<String, AutoscaleEvaluation> mutable = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            String policyName = in.readString();
            // Required is read before current, matching the order writeTo uses; changing the order
            // on only one side would swap the two capacities.
            AutoscaleCapacity required = new AutoscaleCapacity(in);
            AutoscaleCapacity current = new AutoscaleCapacity(in);
            int deciderCount = in.readVInt();
            Map<String, AutoscaleDeciderResult> deciderResults = new LinkedHashMap<>(deciderCount);
            for (int j = 0; j < deciderCount; j++) {
                AutoscaleDeciderResult dr = new AutoscaleDeciderResult(in);
                // Decider results are keyed by their own deciderName, so two results with the same
                // name on the stream collapse to the later one, and the map ends up smaller than
                // deciderCount.
                deciderResults.put(dr.deciderName(), dr);
            }
            mutable.put(policyName, new AutoscaleEvaluation(policyName, required, current, deciderResults));
        }
        this.evaluations = Collections.unmodifiableMap(mutable);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(evaluations.size());
        for (Map.Entry<String, AutoscaleEvaluation> entry : evaluations.entrySet()) {
            AutoscaleEvaluation eval = entry.getValue();
            out.writeString(eval.policyName());
            eval.requiredCapacity().writeTo(out);
            eval.currentCapacity().writeTo(out);
            Map<String, AutoscaleDeciderResult> drMap = eval.deciderResults();
            out.writeVInt(drMap.size());
            for (AutoscaleDeciderResult dr : drMap.values()) {
                dr.writeTo(out);
            }
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The output shape is {"policies": {"<policy>": {...}}}. Each key comes from the map
        // entry, and the evaluation writes its own object as the value; two policies give two
        // fields under policies, and an empty map gives {"policies":{}}.
        builder.startObject();
        builder.startObject("policies");
        for (Map.Entry<String, AutoscaleEvaluation> entry : evaluations.entrySet()) {
            builder.field(entry.getKey());
            entry.getValue().toXContent(builder, params);
        }
        builder.endObject();
        builder.endObject();
        return builder;
    }

    public Map<String, AutoscaleEvaluation> evaluations() {
        return evaluations;
    }
}
