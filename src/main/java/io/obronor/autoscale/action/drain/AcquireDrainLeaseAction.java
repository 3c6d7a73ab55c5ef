/*
 * Declares the transport action type for acquiring a drain lease, registered under a cluster admin
 * name, with replies decoded by AcquireDrainLeaseResponse's stream constructor.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionType;

/**
 * Skylite action that acquires a drain lease.
 */
public class AcquireDrainLeaseAction extends ActionType<AcquireDrainLeaseResponse> {

    public static final AcquireDrainLeaseAction INSTANCE = new AcquireDrainLeaseAction();
    public static final String NAME = "cluster:admin/autoscale/lease/acquire";

    private AcquireDrainLeaseAction() {
        super(NAME, AcquireDrainLeaseResponse::new);
    }
}
