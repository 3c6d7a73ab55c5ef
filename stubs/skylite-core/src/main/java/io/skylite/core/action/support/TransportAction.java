// Stand-in for the host server's class: the code that answers one action, run by the node client.
package io.skylite.core.action.support;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;

public abstract class TransportAction<Request extends ActionRequest, Response extends ActionResponse> {

    protected final String actionName;

    protected TransportAction(String actionName) {
        this.actionName = actionName;
    }

    public abstract void execute(Request request, ActionListener<Response> listener);
}
