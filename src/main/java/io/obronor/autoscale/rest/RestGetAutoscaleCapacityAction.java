/*
 * Serves capacity reads on GET /_autoscale/capacity and GET /_autoscale/capacity/{policy}. Either
 * form becomes a GetAutoscaleCapacityRequest executed as GetAutoscaleCapacityAction, with the
 * response written as XContent.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.capacity.GetAutoscaleCapacityAction;
import io.obronor.autoscale.action.capacity.GetAutoscaleCapacityRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestGetAutoscaleCapacityAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        // Two routes share this handler, and only the second binds the policy parameter.
        return List.of(
            new RestHandler.Route(RestRequest.Method.GET, "/_autoscale/capacity"),
            new RestHandler.Route(RestRequest.Method.GET, "/_autoscale/capacity/{policy}")
        );
    }

    @Override
    public String getName() {
        return "get_autoscale_capacity_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // On the bare /_autoscale/capacity route no policy parameter exists, so the request
        // carries null and the action decides what null means.
        String policyName = request.param("policy"); // may be null

        GetAutoscaleCapacityRequest capacityRequest = new GetAutoscaleCapacityRequest(policyName);

        return channel -> client.execute(GetAutoscaleCapacityAction.INSTANCE, capacityRequest,
                new RestToXContentListener<>(channel));
    }
}
