/*
 * Declares the action type that releases a drain lease, registered under a cluster admin name and
 * answered with an AcknowledgedResponse.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

/**
 * Skylite action that releases a drain lease.
 */
public class ReleaseDrainLeaseAction extends ActionType<AcknowledgedResponse> {

    public static final ReleaseDrainLeaseAction INSTANCE = new ReleaseDrainLeaseAction();
    public static final String NAME = "cluster:admin/autoscale/lease/release";

    private ReleaseDrainLeaseAction() {
        super(NAME, AcknowledgedResponse::new);
    }
}
