/*
 * Carries one node reference to the cluster manager so the drain on that node can be ended. The
 * reference is written after the base request's own fields, and validate() checks only that it is
 * present.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.ClusterManagerNodeRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Asks the cluster manager to cancel the drain of one node, given by id or name.
 */
public class CancelDrainRequest extends ClusterManagerNodeRequest<CancelDrainRequest> {

    private final String nodeId;

    public CancelDrainRequest(final String nodeId) {
        this.nodeId = nodeId;
    }

    public CancelDrainRequest(final StreamInput in) throws IOException {
        super(in);
        // Reads the base fields first and then the node reference, mirroring writeTo; reordering
        // either side would misread the stream.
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
        // Null and the empty string are both refused; any other string passes, including one that
        // names no node.
        if (nodeId == null || nodeId.isEmpty()) {
            validationException = ValidateActions.addValidationError(
                "node id is required", validationException);
        }
        // Null means the request is valid; otherwise the exception holds the single message added
        // above.
        return validationException;
    }

    public String nodeId() {
        return nodeId;
    }
}
