/*
 * Carries a lease token and a new lease length in milliseconds for renewal. Both are serialized
 * after the base request fields, in the same order they are read.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.ClusterManagerNodeRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public class RenewDrainLeaseRequest extends ClusterManagerNodeRequest<RenewDrainLeaseRequest> {

    private final String token;
    private final long ttlMillis;

    public RenewDrainLeaseRequest(final String token, final long ttlMillis) {
        this.token = token;
        this.ttlMillis = ttlMillis;
    }

    public RenewDrainLeaseRequest(final StreamInput in) throws IOException {
        super(in);
        this.token = in.readString();
        this.ttlMillis = in.readVLong();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(token);
        out.writeVLong(ttlMillis);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Null and empty tokens are treated alike. Both checks append to one exception, so a
        // single response can list both errors.
        if (token == null || token.isEmpty()) {
            validationException = ValidateActions.addValidationError(
                "token is required", validationException);
        }
        // A ttl of 0 is rejected, as are negative values.
        if (ttlMillis <= 0) {
            validationException = ValidateActions.addValidationError(
                "ttl_millis must be positive", validationException);
        }
        return validationException;
    }

    public String token() {
        return token;
    }

    public long ttlMillis() {
        return ttlMillis;
    }
}
