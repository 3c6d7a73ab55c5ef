/*
 * Declares the action type that renews a drain lease, registered under a cluster admin name and
 * answered with an AcknowledgedResponse.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

/**
 * Skylite action that renews a drain lease.
 */
public class RenewDrainLeaseAction extends ActionType<AcknowledgedResponse> {

    public static final RenewDrainLeaseAction INSTANCE = new RenewDrainLeaseAction();
    public static final String NAME = "cluster:admin/autoscale/lease/renew";

    private RenewDrainLeaseAction() {
        super(NAME, AcknowledgedResponse::new);
    }
}
