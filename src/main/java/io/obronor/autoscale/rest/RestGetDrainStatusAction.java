/*
 * Handles GET /_autoscale/drain/{node_id}/status: the node_id path segment is wrapped in a
 * GetDrainStatusRequest, GetDrainStatusAction runs through the node client, and
 * RestToXContentListener writes its response to the channel as XContent.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.drain.GetDrainStatusAction;
import io.obronor.autoscale.action.drain.GetDrainStatusRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestGetDrainStatusAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.GET, "/_autoscale/drain/{node_id}/status")
        );
    }

    @Override
    public String getName() {
        return "autoscale_get_drain_status_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Read only from the path; any query string or body is ignored, so the status lookup is
        // keyed by this node id alone.
        String nodeId = request.param("node_id");

        GetDrainStatusRequest statusRequest = new GetDrainStatusRequest(nodeId);

        return channel -> client.execute(GetDrainStatusAction.INSTANCE, statusRequest, new RestToXContentListener<>(channel));
    }
}
