// Stand-in for the host server's class: the info of each node asked for.
package io.skylite.core.action.admin.cluster.node.info;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamOutput;

import java.util.List;

public class NodesInfoResponse extends ActionResponse {

    private final List<NodeInfo> nodes;

    public NodesInfoResponse(List<NodeInfo> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public List<NodeInfo> getNodes() {
        return nodes;
    }

    @Override
    public void writeTo(StreamOutput out) {
        throw new UnsupportedOperationException("answered on this node; never sent over the wire");
    }
}
