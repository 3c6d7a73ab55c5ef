/*
 * Maps DELETE /_autoscale/policy/{name} onto DeleteAutoscalePolicyAction: the name path segment is
 * wrapped in a DeleteAutoscalePolicyRequest, and the action's response is serialized to the
 * channel as XContent.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.policy.DeleteAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.DeleteAutoscalePolicyRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * DELETE /_autoscale/policy/{name}
 * Delete an autoscale policy by name.
 */
public class RestDeleteAutoscalePolicyAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.DELETE, "/_autoscale/policy/{name}")
        );
    }

    @Override
    public String getName() {
        return "delete_autoscale_policy_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Taken from the path only; the request body is not read, so the policy to remove is
        // chosen by this name alone.
        String name = request.param("name");

        DeleteAutoscalePolicyRequest deleteRequest = new DeleteAutoscalePolicyRequest(name);

        // The work is deferred into the returned consumer, so the delete runs only when the REST
        // layer hands over a channel.
        return channel -> client.execute(DeleteAutoscalePolicyAction.INSTANCE, deleteRequest,
                new RestToXContentListener<>(channel));
    }
}
