/*
 * Serves policy reads: both GET routes feed one GetAutoscalePolicyRequest, which the node client
 * executes as GetAutoscalePolicyAction, and the response is rendered as XContent on the channel.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.policy.GetAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.GetAutoscalePolicyRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * GET /_autoscale/policy/{name}  -- get single policy
 * GET /_autoscale/policy         -- list all policies
 */
public class RestGetAutoscalePolicyAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        // Both routes map to this single handler; the difference between them reaches the action
        // only as whether name is set.
        return List.of(
                new RestHandler.Route(RestRequest.Method.GET, "/_autoscale/policy/{name}"),
                new RestHandler.Route(RestRequest.Method.GET, "/_autoscale/policy")
        );
    }

    @Override
    public String getName() {
        return "get_autoscale_policy_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // No path segment supplies the name on the bare route, so the request is built with null
        // there instead of failing.
        String name = request.param("name"); // may be null for list-all

        GetAutoscalePolicyRequest getRequest = new GetAutoscalePolicyRequest(name);

        return channel -> client.execute(GetAutoscalePolicyAction.INSTANCE, getRequest,
                new RestToXContentListener<>(channel));
    }
}
