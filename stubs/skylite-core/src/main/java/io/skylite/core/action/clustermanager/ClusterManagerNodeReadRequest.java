// Stand-in for the host server's class: a cluster-manager request that only reads the state.
package io.skylite.core.action.clustermanager;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public abstract class ClusterManagerNodeReadRequest<Request extends ClusterManagerNodeReadRequest<Request>>
    extends ClusterManagerNodeRequest<Request> {

    private boolean local;

    protected ClusterManagerNodeReadRequest() {
    }

    protected ClusterManagerNodeReadRequest(StreamInput in) throws IOException {
        super(in);
        local = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(local);
    }
}
