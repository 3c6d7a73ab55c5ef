// Stand-in for the host server's class: the cluster settings update action type.
package io.skylite.core.action.admin.cluster.settings;

import io.skylite.core.action.ActionType;

public class ClusterUpdateSettingsAction extends ActionType<ClusterUpdateSettingsResponse> {

    public static final ClusterUpdateSettingsAction INSTANCE = new ClusterUpdateSettingsAction();

    private ClusterUpdateSettingsAction() {
        super("cluster:admin/settings/update", ClusterUpdateSettingsResponse::new);
    }
}
