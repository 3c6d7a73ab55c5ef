/*
 * Handles GET /_autoscale/safety/check by copying four query parameters into an
 * AutoscaleSafetyCheckRequest and executing AutoscaleSafetyCheckAction, with the result rendered
 * as XContent on the channel.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.safety.AutoscaleSafetyCheckAction;
import io.obronor.autoscale.action.safety.AutoscaleSafetyCheckRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestAutoscaleSafetyCheckAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.GET, "/_autoscale/safety/check"));
    }

    @Override
    public String getName() {
        return "autoscale_safety_check_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Missing action, node and index parameters are passed on as null; nothing here checks
        // that any of them is present.
        String action = request.param("action");
        String nodeId = request.param("node");
        String index = request.param("index");
        // target falls back to 0 when the parameter is missing, so targetReplicas is 0 unless the
        // caller supplies it.
        int targetReplicas = request.paramAsInt("target", 0);

        AutoscaleSafetyCheckRequest safetyRequest = new AutoscaleSafetyCheckRequest(action, nodeId, index, targetReplicas);

        return channel -> client.execute(AutoscaleSafetyCheckAction.INSTANCE, safetyRequest, new RestToXContentListener<>(channel));
    }
}
