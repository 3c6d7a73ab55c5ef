/*
 * Carries the name of the policy to remove on an acknowledged request, sent after the base fields.
 * validate() rejects a missing name; the route tests show that an unknown name gives 404 and a
 * successful delete returns acknowledged true.
 */
package io.obronor.autoscale.action.policy;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.AcknowledgedRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Request to delete one autoscale policy by name. The name is required and checked in validate().
 */
public class DeleteAutoscalePolicyRequest extends AcknowledgedRequest<DeleteAutoscalePolicyRequest> {
    private final String name;

    public DeleteAutoscalePolicyRequest(String name) {
        this.name = name;
    }

    public DeleteAutoscalePolicyRequest(StreamInput in) throws IOException {
        super(in);
        // Read in the order writeTo writes: base fields, then the name.
        this.name = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(name);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Null and empty names are both refused; any other name passes, even one with no stored
        // policy.
        if (name == null || name.isEmpty()) {
            validationException = ValidateActions.addValidationError("policy name is required", validationException);
        }
        // Null signals a valid request to the caller.
        return validationException;
    }

    public String name() {
        return name;
    }
}
