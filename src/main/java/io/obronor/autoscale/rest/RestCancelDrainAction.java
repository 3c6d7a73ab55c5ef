/*
 * Handles POST /_autoscale/drain/{node_id}/_cancel: the node_id path segment becomes a
 * CancelDrainRequest, which the node client executes as CancelDrainAction, and the outcome is
 * written back as XContent through RestToXContentListener. No body is read.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.drain.CancelDrainAction;
import io.obronor.autoscale.action.drain.CancelDrainRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestCancelDrainAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_autoscale/drain/{node_id}/_cancel")
        );
    }

    @Override
    public String getName() {
        return "autoscale_cancel_drain_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The only route binds node_id, so this value is the path segment between drain/ and
        // /_cancel.
        String nodeId = request.param("node_id");

        CancelDrainRequest cancelRequest = new CancelDrainRequest(nodeId);

        return channel -> client.execute(CancelDrainAction.INSTANCE, cancelRequest, new RestToXContentListener<>(channel));
    }
}
