package io.obronor.autoscale.action.capacity;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.clustermanager.ClusterManagerNodeReadRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Request to evaluate current cluster capacity for one or all autoscale policies.
 */
public class GetAutoscaleCapacityRequest extends ClusterManagerNodeReadRequest<GetAutoscaleCapacityRequest> {

    private final String policyName;

    /**
     * @param policyName name of a specific policy to evaluate, or {@code null} for all policies
     */
    public GetAutoscaleCapacityRequest(String policyName) {
        // No check here; validate() always passes, so an unknown name surfaces only when the
        // policy is looked up.
        this.policyName = policyName;
    }

    public GetAutoscaleCapacityRequest(StreamInput in) throws IOException {
        super(in);
        // Optional string keeps null meaning "all policies" across the wire; field order must
        // match writeTo.
        this.policyName = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Written after the parent fields, matching the read order in the stream constructor.
        out.writeOptionalString(policyName);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Always valid, including a null policy name.
        return null;
    }

    public String policyName() {
        return policyName;
    }
}
