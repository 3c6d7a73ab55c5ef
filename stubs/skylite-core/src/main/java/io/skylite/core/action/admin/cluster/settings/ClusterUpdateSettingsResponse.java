// Stand-in for the host server's class: the acknowledgement of a cluster settings update.
package io.skylite.core.action.admin.cluster.settings;

import io.skylite.core.action.clustermanager.AcknowledgedResponse;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

public class ClusterUpdateSettingsResponse extends AcknowledgedResponse {

    public ClusterUpdateSettingsResponse(boolean acknowledged) {
        super(acknowledged);
    }

    public ClusterUpdateSettingsResponse(StreamInput in) throws IOException {
        super(in);
    }
}
