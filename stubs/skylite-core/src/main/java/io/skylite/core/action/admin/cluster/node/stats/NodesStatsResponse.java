// Stand-in for the host server's class: the stats of every node.
package io.skylite.core.action.admin.cluster.node.stats;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamOutput;

import java.util.List;

public class NodesStatsResponse extends ActionResponse {

    private final List<NodeStats> nodes;

    public NodesStatsResponse(List<NodeStats> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public List<NodeStats> getNodes() {
        return nodes;
    }

    @Override
    public void writeTo(StreamOutput out) {
        throw new UnsupportedOperationException("answered on this node; never sent over the wire");
    }
}
