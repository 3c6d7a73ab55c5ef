/*
 * Declares the singleton action type for deleting an autoscale policy. It pairs the transport name
 * with a reader that decodes the acknowledged response.
 */
package io.obronor.autoscale.action.policy;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

public class DeleteAutoscalePolicyAction extends ActionType<AcknowledgedResponse> {
    public static final DeleteAutoscalePolicyAction INSTANCE = new DeleteAutoscalePolicyAction();
    public static final String NAME = "cluster:admin/autoscale/policy/delete";

    private DeleteAutoscalePolicyAction() {
        super(NAME, AcknowledgedResponse::new);
    }
}
