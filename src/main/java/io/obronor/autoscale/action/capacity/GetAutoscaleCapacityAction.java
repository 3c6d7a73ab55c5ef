package io.obronor.autoscale.action.capacity;

import io.skylite.core.action.ActionType;

/**
 * Action type for evaluating current cluster capacity across autoscale policies.
 * Returns capacity evaluations (current vs required).
 */
public class GetAutoscaleCapacityAction extends ActionType<GetAutoscaleCapacityResponse> {

    /**
     * The "cluster:monitor/" prefix classes this as a read-only monitoring action for permission
     * checks; changing the name breaks callers that refer to it.
     */
    public static final String NAME = "cluster:monitor/autoscale/capacity";
    public static final GetAutoscaleCapacityAction INSTANCE = new GetAutoscaleCapacityAction();

    /**
     * Private so that INSTANCE is the only instance registered with the plugin.
     */
    private GetAutoscaleCapacityAction() {
        super(NAME, GetAutoscaleCapacityResponse::new);
    }
}
