// Stand-in for the host server's class: a request run on the elected cluster manager.
package io.skylite.core.action.clustermanager;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public abstract class ClusterManagerNodeRequest<Request extends ClusterManagerNodeRequest<Request>> extends ActionRequest {

    private TimeValue clusterManagerNodeTimeout = TimeValue.timeValueSeconds(30);

    protected ClusterManagerNodeRequest() {
    }

    protected ClusterManagerNodeRequest(StreamInput in) throws IOException {
        super(in);
        clusterManagerNodeTimeout = in.readTimeValue();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeTimeValue(clusterManagerNodeTimeout);
    }
}
