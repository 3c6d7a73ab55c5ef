// Stand-in for the host server's class: a cluster-manager request whose reply is an acknowledgement.
package io.skylite.core.action.clustermanager;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public abstract class AcknowledgedRequest<Request extends AcknowledgedRequest<Request>> extends ClusterManagerNodeRequest<Request> {

    private TimeValue timeout = TimeValue.timeValueSeconds(30);

    protected AcknowledgedRequest() {
    }

    protected AcknowledgedRequest(StreamInput in) throws IOException {
        super(in);
        timeout = in.readTimeValue();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeTimeValue(timeout);
    }
}
