/*
 * Carries the node ids, the lease length in milliseconds and an optional holder for a drain lease
 * acquisition, serialized after the base request fields.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.ClusterManagerNodeRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Set;

public class AcquireDrainLeaseRequest extends ClusterManagerNodeRequest<AcquireDrainLeaseRequest> {

    private final Set<String> nodeIds;
    private final long ttlMillis;
    private final String holder;

    public AcquireDrainLeaseRequest(final Set<String> nodeIds, final long ttlMillis, final String holder) {
        this.nodeIds = nodeIds;
        this.ttlMillis = ttlMillis;
        this.holder = holder;
    }

    public AcquireDrainLeaseRequest(final StreamInput in) throws IOException {
        super(in);
        // Fields are read in the same order writeTo writes them: a string set, a variable-length
        // long, then an optional string.
        this.nodeIds = in.readSet(StreamInput::readString);
        this.ttlMillis = in.readVLong();
        // Holder may be null; it travels as an optional string, and validate does not check it.
        this.holder = in.readOptionalString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringCollection(nodeIds);
        out.writeVLong(ttlMillis);
        out.writeOptionalString(holder);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Each check appends to the same exception, so one response can report both errors. A null
        // set and an empty set are rejected the same way.
        if (nodeIds == null || nodeIds.isEmpty()) {
            validationException = ValidateActions.addValidationError(
                "at least one node id is required", validationException);
        }
        // Zero is rejected along with negative lease lengths.
        if (ttlMillis <= 0) {
            validationException = ValidateActions.addValidationError(
                "ttl_millis must be positive", validationException);
        }
        return validationException;
    }

    public Set<String> nodeIds() {
        return nodeIds;
    }

    public long ttlMillis() {
        return ttlMillis;
    }

    public String holder() {
        return holder;
    }
}
