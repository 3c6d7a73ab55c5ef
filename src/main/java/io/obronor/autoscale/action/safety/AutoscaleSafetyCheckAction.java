/*
 * Registers the single action type under a cluster-monitor name, rebuilding its responses from the
 * wire through the response's stream constructor.
 */
package io.obronor.autoscale.action.safety;

import io.skylite.core.action.ActionType;

/**
 * Action type for safety checks on autoscaler-triggered mutations.
 */
public class AutoscaleSafetyCheckAction extends ActionType<AutoscaleSafetyCheckResponse> {

    public static final AutoscaleSafetyCheckAction INSTANCE = new AutoscaleSafetyCheckAction();
    public static final String NAME = "cluster:monitor/autoscale/safety/check";

    private AutoscaleSafetyCheckAction() {
        super(NAME, AutoscaleSafetyCheckResponse::new);
    }
}
