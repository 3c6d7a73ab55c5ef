/*
 * Declares the drain status query action, named under cluster:monitor rather than cluster:admin,
 * with replies decoded as GetDrainStatusResponse.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionType;

/**
 * Skylite action type for querying drain status.
 */
public class GetDrainStatusAction extends ActionType<GetDrainStatusResponse> {

    public static final GetDrainStatusAction INSTANCE = new GetDrainStatusAction();
    public static final String NAME = "cluster:monitor/autoscale/drain/status";

    private GetDrainStatusAction() {
        super(NAME, GetDrainStatusResponse::new);
    }
}
