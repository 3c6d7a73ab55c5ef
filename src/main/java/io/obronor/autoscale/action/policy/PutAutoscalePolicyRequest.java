/*
 * Carries one autoscale policy to store, on top of the acknowledged-request fields handled by the
 * parent class. The stream constructor reads the parent fields before the policy, the same order
 * writeTo uses.
 */
package io.obronor.autoscale.action.policy;

import io.obronor.autoscale.policy.AutoscalePolicy;
import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.AcknowledgedRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Objects;

public class PutAutoscalePolicyRequest extends AcknowledgedRequest<PutAutoscalePolicyRequest> {
    private final AutoscalePolicy policy;

    public PutAutoscalePolicyRequest(AutoscalePolicy policy) {
        // A null policy fails here with NullPointerException, so validate() and writeTo() can use
        // the field without a null check.
        this.policy = Objects.requireNonNull(policy);
    }

    public PutAutoscalePolicyRequest(StreamInput in) throws IOException {
        super(in);
        this.policy = new AutoscalePolicy(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        policy.writeTo(out);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Collects every failed check into one exception instead of stopping at the first, and
        // null means valid. Equal bounds pass, but min 5 with max 3 fails the last check.
        ActionRequestValidationException validationException = null;
        if (policy.name() == null || policy.name().isEmpty()) {
            validationException = ValidateActions.addValidationError("policy name is required", validationException);
        }
        if (policy.roles().isEmpty()) {
            validationException = ValidateActions.addValidationError("policy must specify at least one role", validationException);
        }
        if (policy.minNodes() > policy.maxNodes()) {
            validationException = ValidateActions.addValidationError("min_nodes cannot exceed max_nodes", validationException);
        }
        return validationException;
    }

    public AutoscalePolicy policy() {
        return policy;
    }
}
