/*
 * Carries the token of the lease to release, serialized after the base request fields.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.ClusterManagerNodeRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public class ReleaseDrainLeaseRequest extends ClusterManagerNodeRequest<ReleaseDrainLeaseRequest> {

    private final String token;

    public ReleaseDrainLeaseRequest(final String token) {
        this.token = token;
    }

    public ReleaseDrainLeaseRequest(final StreamInput in) throws IOException {
        super(in);
        // Read in the same position writeTo writes it, directly after the base fields.
        this.token = in.readString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(token);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Null and empty tokens are rejected with the same message.
        if (token == null || token.isEmpty()) {
            validationException = ValidateActions.addValidationError(
                "token is required", validationException);
        }
        return validationException;
    }

    public String token() {
        return token;
    }
}
