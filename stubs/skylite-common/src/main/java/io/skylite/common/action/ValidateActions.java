// Stand-in for the host server's class: builds up an ActionRequestValidationException.
package io.skylite.common.action;

public final class ValidateActions {

    private ValidateActions() {}

    public static ActionRequestValidationException addValidationError(String error, ActionRequestValidationException e) {
        if (e == null) {
            e = new ActionRequestValidationException();
        }
        e.addValidationError(error);
        return e;
    }
}
