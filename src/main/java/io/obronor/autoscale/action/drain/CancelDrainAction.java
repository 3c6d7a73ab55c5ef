/*
 * Declares the cancel-drain action type, registered under a cluster admin name, whose reply is a
 * plain AcknowledgedResponse rather than a dedicated response class.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

/**
 * Skylite action that cancels a drain.
 */
public class CancelDrainAction extends ActionType<AcknowledgedResponse> {

    public static final CancelDrainAction INSTANCE = new CancelDrainAction();
    public static final String NAME = "cluster:admin/autoscale/drain/cancel";

    private CancelDrainAction() {
        super(NAME, AcknowledgedResponse::new);
    }
}
