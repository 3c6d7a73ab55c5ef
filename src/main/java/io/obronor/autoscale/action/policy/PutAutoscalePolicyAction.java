/*
 * Declares the singleton action type for storing an autoscale policy. The private constructor
 * keeps INSTANCE the only object, and replies decode as AcknowledgedResponse.
 */
package io.obronor.autoscale.action.policy;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

public class PutAutoscalePolicyAction extends ActionType<AcknowledgedResponse> {
    public static final PutAutoscalePolicyAction INSTANCE = new PutAutoscalePolicyAction();
    public static final String NAME = "cluster:admin/autoscale/policy/put";

    private PutAutoscalePolicyAction() {
        super(NAME, AcknowledgedResponse::new);
    }
}
