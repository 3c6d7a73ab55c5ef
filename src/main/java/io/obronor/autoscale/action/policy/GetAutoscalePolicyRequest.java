package io.obronor.autoscale.action.policy;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.clustermanager.ClusterManagerNodeReadRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Request to read one autoscale policy by name, or all of them when the name is null.
 */
public class GetAutoscalePolicyRequest extends ClusterManagerNodeReadRequest<GetAutoscalePolicyRequest> {
    private final String name;

    /**
     * Null asks for every policy. An empty string is not rejected and travels as a name.
     */
    public GetAutoscalePolicyRequest(String name) {
        this.name = name;
    }

    public GetAutoscalePolicyRequest(StreamInput in) throws IOException {
        super(in);
        // Optional string keeps null meaning "all policies" across the wire.
        this.name = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Must stay the optional form here and in the reader, or a null name stops meaning "all".
        out.writeOptionalString(name);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Always valid; a null name lists every policy.
        return null;
    }

    public String name() {
        return name;
    }
}
