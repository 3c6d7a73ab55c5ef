/*
 * Carries an autoscaler safety-check question to the cluster manager: which operation, plus the
 * node or index and replica target it concerns. Callers build it through the field constructor,
 * writeTo and the stream constructor move it between nodes in one fixed order, and validate()
 * checks that the fields match the chosen action.
 */
package io.obronor.autoscale.action.safety;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.ClusterManagerNodeReadRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Request to check whether an autoscaler-triggered operation is safe to execute.
 *
 * <p>Supports three action types:
 * <ul>
 *   <li>{@code drain_node} — requires a node ID or name</li>
 *   <li>{@code reduce_replicas} — requires an index name and target replica count</li>
 *   <li>{@code close_index} — requires an index name</li>
 * </ul>
 */
public class AutoscaleSafetyCheckRequest extends ClusterManagerNodeReadRequest<AutoscaleSafetyCheckRequest> {

    private final String action;
    private final String nodeId;
    private final String index;
    private final int targetReplicas;

    public AutoscaleSafetyCheckRequest(String action, String nodeId, String index, int targetReplicas) {
        this.action = action;
        this.nodeId = nodeId;
        this.index = index;
        this.targetReplicas = targetReplicas;
    }

    /**
     * Reads must follow writeTo's exact order: superclass fields, action, the two optional
     * strings, then the variable-length int.
     */
    public AutoscaleSafetyCheckRequest(StreamInput in) throws IOException {
        super(in);
        this.action = in.readString();
        // Node and index are optional on the wire because each action needs only one of them.
        this.nodeId = in.readOptionalString();
        this.index = in.readOptionalString();
        this.targetReplicas = in.readVInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(action);
        out.writeOptionalString(nodeId);
        out.writeOptionalString(index);
        out.writeVInt(targetReplicas);
    }

    /**
     * Returns null when the request is valid; otherwise every problem found is added to one
     * exception. For example, action "drain_node" with nodeId "" yields a single error naming the
     * missing node parameter.
     */
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (action == null || action.isEmpty()) {
            validationException = ValidateActions.addValidationError(
                "action parameter is required", validationException);
        } else {
            switch (action) {
                case "drain_node":
                    if (nodeId == null || nodeId.isEmpty()) {
                        validationException = ValidateActions.addValidationError(
                            "node parameter is required for drain_node action", validationException);
                    }
                    break;
                // Falls through to share the index check with close_index, so reduce_replicas
                // needs an index here, while targetReplicas is not looked at.
                case "reduce_replicas":
                case "close_index":
                    if (index == null || index.isEmpty()) {
                        validationException = ValidateActions.addValidationError(
                            "index parameter is required for " + action + " action", validationException);
                    }
                    break;
                // Any other action value, including a differently cased one, is rejected.
                default:
                    validationException = ValidateActions.addValidationError(
                        "unknown action [" + action + "]; supported: drain_node, reduce_replicas, close_index",
                        validationException);
                    break;
            }
        }
        return validationException;
    }

    public String action() {
        return action;
    }

    public String nodeId() {
        return nodeId;
    }

    public String index() {
        return index;
    }

    public int targetReplicas() {
        return targetReplicas;
    }
}
