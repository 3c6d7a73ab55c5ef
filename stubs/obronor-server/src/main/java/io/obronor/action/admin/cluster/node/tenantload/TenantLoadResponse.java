// Stand-in for the host server's class: the tenant load of every node asked.
package io.obronor.action.admin.cluster.node.tenantload;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamOutput;

import java.util.List;

public class TenantLoadResponse extends ActionResponse {

    private final List<TenantLoadNodeResponse> nodes;

    public TenantLoadResponse(List<TenantLoadNodeResponse> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public List<TenantLoadNodeResponse> getNodes() {
        return nodes;
    }

    /**
     * Throws in this stub; a real response writes its nodes out.
     */
    @Override
    public void writeTo(StreamOutput out) {
        throw new UnsupportedOperationException("answered on this node; never sent over the wire");
    }
}
