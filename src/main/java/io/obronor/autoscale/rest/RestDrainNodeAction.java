/*
 * Handles POST /_autoscale/drain/{node_id} by wrapping the node_id path segment in a
 * DrainNodeRequest and executing DrainNodeAction through the node client; RestToXContentListener
 * renders the response onto the channel.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.drain.DrainNodeAction;
import io.obronor.autoscale.action.drain.DrainNodeRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestDrainNodeAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_autoscale/drain/{node_id}"));
    }

    @Override
    public String getName() {
        return "autoscale_drain_node_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Shares the drain/{node_id} prefix with the cancel and status routes, but only the bare
        // path with POST lands in this handler.
        String nodeId = request.param("node_id");

        DrainNodeRequest drainRequest = new DrainNodeRequest(nodeId);

        return channel -> client.execute(DrainNodeAction.INSTANCE, drainRequest, new RestToXContentListener<>(channel));
    }
}
