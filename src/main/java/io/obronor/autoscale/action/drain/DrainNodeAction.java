/*
 * Declares the action type that starts draining a node, registered under a cluster admin name,
 * with replies decoded as DrainNodeResponse.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionType;

/**
 * Skylite action for draining a specific node.
 */
public class DrainNodeAction extends ActionType<DrainNodeResponse> {

    public static final DrainNodeAction INSTANCE = new DrainNodeAction();
    public static final String NAME = "cluster:admin/autoscale/drain/start";

    private DrainNodeAction() {
        super(NAME, DrainNodeResponse::new);
    }
}
