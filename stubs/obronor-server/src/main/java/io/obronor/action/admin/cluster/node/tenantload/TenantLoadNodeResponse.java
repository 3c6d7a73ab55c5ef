// Stand-in for the host server's class: one node's load, rejections and pool rejections per tenant.
package io.obronor.action.admin.cluster.node.tenantload;

import io.skylite.core.tasks.TenantLoad;

import java.util.Map;

public class TenantLoadNodeResponse {

    private final Map<String, TenantLoad> load;
    private final Map<String, Long> rejections;
    private final Map<String, Long> poolRejections;

    public TenantLoadNodeResponse(Map<String, TenantLoad> load, Map<String, Long> rejections,
                                  Map<String, Long> poolRejections) {
        this.load = Map.copyOf(load);
        this.rejections = Map.copyOf(rejections);
        this.poolRejections = Map.copyOf(poolRejections);
    }

    public Map<String, TenantLoad> load() {
        return load;
    }

    public Map<String, Long> rejections() {
        return rejections;
    }

    public Map<String, Long> poolRejections() {
        return poolRejections;
    }
}
