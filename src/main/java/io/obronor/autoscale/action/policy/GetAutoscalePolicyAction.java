/*
 * Declares the singleton action type for reading autoscale policies, with
 * GetAutoscalePolicyResponse's stream constructor as the reply reader.
 */
package io.obronor.autoscale.action.policy;

import io.skylite.core.action.ActionType;

public class GetAutoscalePolicyAction extends ActionType<GetAutoscalePolicyResponse> {
    public static final GetAutoscalePolicyAction INSTANCE = new GetAutoscalePolicyAction();
    public static final String NAME = "cluster:monitor/autoscale/policy/get";

    private GetAutoscalePolicyAction() {
        super(NAME, GetAutoscalePolicyResponse::new);
    }
}
