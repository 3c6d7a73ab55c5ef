// Stand-in for the host server's class: the nodes info action type.
package io.skylite.core.action.admin.cluster.node.info;

import io.skylite.core.action.ActionType;

public class NodesInfoAction extends ActionType<NodesInfoResponse> {

    public static final NodesInfoAction INSTANCE = new NodesInfoAction();

    private NodesInfoAction() {
        super("cluster:monitor/nodes/info", null);
    }
}
