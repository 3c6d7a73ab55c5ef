/*
 * Asks for a node's drain progress through the read-request base type, sending the node reference
 * after the base fields. As in the other drain requests, validate() only rejects a missing or
 * empty reference.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.ClusterManagerNodeReadRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Asks for the drain progress of one node, given by id or name.
 */
public class GetDrainStatusRequest extends ClusterManagerNodeReadRequest<GetDrainStatusRequest> {

    private final String nodeId;

    public GetDrainStatusRequest(final String nodeId) {
        this.nodeId = nodeId;
    }

    public GetDrainStatusRequest(final StreamInput in) throws IOException {
        super(in);
        // Mirrors writeTo: base fields first, then the node reference as a plain string.
        this.nodeId = in.readString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(nodeId);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // A missing reference is caught here, before any lookup; an unknown but non-empty value
        // passes this check.
        if (nodeId == null || nodeId.isEmpty()) {
            validationException = ValidateActions.addValidationError(
                "node id is required", validationException);
        }
        // Null when valid; otherwise an exception with the one message.
        return validationException;
    }

    public String nodeId() {
        return nodeId;
    }
}
