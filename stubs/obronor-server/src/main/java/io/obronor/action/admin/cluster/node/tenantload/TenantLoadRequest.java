// Stand-in for the host server's class: asks the given nodes (none: all) for their tenant load.
package io.obronor.action.admin.cluster.node.tenantload;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;

public class TenantLoadRequest extends ActionRequest {

    private final String[] nodeIds;

    public TenantLoadRequest(String[] nodeIds) {
        this.nodeIds = nodeIds;
    }

    public String[] nodeIds() {
        return nodeIds;
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
