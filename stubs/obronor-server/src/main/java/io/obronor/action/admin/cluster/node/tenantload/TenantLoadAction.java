// Stand-in for the host server's class: the tenant load action type.
package io.obronor.action.admin.cluster.node.tenantload;

import io.skylite.core.action.ActionType;

public class TenantLoadAction extends ActionType<TenantLoadResponse> {

    public static final TenantLoadAction INSTANCE = new TenantLoadAction();

    private TenantLoadAction() {
        super("cluster:monitor/nodes/tenant_load", null);
    }
}
