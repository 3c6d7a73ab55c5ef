/*
 * Handles PUT /_autoscale/policy/{name}: the body is parsed into an AutoscalePolicy, wrapped in a
 * PutAutoscalePolicyRequest and executed as PutAutoscalePolicyAction, whose response is written to
 * the channel as XContent.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.policy.PutAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.PutAutoscalePolicyRequest;
import io.obronor.autoscale.policy.AutoscalePolicy;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * PUT /_autoscale/policy/{name}
 * Create or update an autoscale policy.
 */
public class RestPutAutoscalePolicyAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.PUT, "/_autoscale/policy/{name}")
        );
    }

    @Override
    public String getName() {
        return "put_autoscale_policy_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The path segment is passed into AutoscalePolicy.fromXContent together with the body,
        // rather than being set on the policy afterwards.
        String name = request.param("name");

        AutoscalePolicy policy;
        // Parsing happens here, before the consumer is returned, so a body that fromXContent
        // rejects surfaces as an exception from prepareRequest and no action is executed.
        // Try-with-resources closes the parser in either case.
        try (XContentParser parser = request.contentParser()) {
            policy = AutoscalePolicy.fromXContent(parser, name);
        }

        PutAutoscalePolicyRequest putRequest = new PutAutoscalePolicyRequest(policy);

        return channel -> client.execute(PutAutoscalePolicyAction.INSTANCE, putRequest,
                new RestToXContentListener<>(channel));
    }
}
