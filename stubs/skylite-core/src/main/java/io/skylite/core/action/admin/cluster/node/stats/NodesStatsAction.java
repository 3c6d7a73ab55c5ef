// Stand-in for the host server's class: the nodes stats action type.
package io.skylite.core.action.admin.cluster.node.stats;

import io.skylite.core.action.ActionType;

public class NodesStatsAction extends ActionType<NodesStatsResponse> {

    public static final NodesStatsAction INSTANCE = new NodesStatsAction();

    private NodesStatsAction() {
        super("cluster:monitor/nodes/stats", null);
    }
}
