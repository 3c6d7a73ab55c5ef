// Stand-in for the host server's class: the client that runs the action registered under the type's name.
package io.skylite.core.client.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.client.Client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeClient implements Client {

    private final Map<String, TransportAction<?, ?>> actions = new ConcurrentHashMap<>();

    public void registerAction(ActionType<?> type, TransportAction<?, ?> action) {
        actions.put(type.name(), action);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Request extends ActionRequest, Response extends ActionResponse> void execute(
        ActionType<Response> action, Request request, ActionListener<Response> listener) {
        TransportAction<Request, Response> transportAction = (TransportAction<Request, Response>) actions.get(action.name());
        if (transportAction == null) {
            listener.onFailure(new IllegalStateException("no transport action registered for [" + action.name() + "]"));
            return;
        }
        transportAction.execute(request, listener);
    }
}
