/*
 * Handles DELETE /_autoscale/lease/{token} by wrapping the token path segment in a
 * ReleaseDrainLeaseRequest and executing ReleaseDrainLeaseAction through the node client, with the
 * response rendered as XContent on the channel.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.drain.ReleaseDrainLeaseAction;
import io.obronor.autoscale.action.drain.ReleaseDrainLeaseRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestReleaseDrainLeaseAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.DELETE, "/_autoscale/lease/{token}"));
    }

    @Override
    public String getName() {
        return "autoscale_release_drain_lease_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The token is the only input; the body is not read, so which lease is released depends on
        // this path segment alone.
        String token = request.param("token");

        ReleaseDrainLeaseRequest leaseRequest = new ReleaseDrainLeaseRequest(token);

        return channel -> client.execute(ReleaseDrainLeaseAction.INSTANCE, leaseRequest, new RestToXContentListener<>(channel));
    }
}
