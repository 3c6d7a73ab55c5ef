/*
 * Handles POST /_autoscale/lease/{token}/renew: the token from the path and an optional ttl_millis
 * from the body form a RenewDrainLeaseRequest. The request is executed as RenewDrainLeaseAction,
 * and the response is written to the channel as XContent.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.drain.RenewDrainLeaseAction;
import io.obronor.autoscale.action.drain.RenewDrainLeaseRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestRenewDrainLeaseAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_autoscale/lease/{token}/renew"));
    }

    @Override
    public String getName() {
        return "autoscale_renew_drain_lease_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        String token = request.param("token");

        // Stays 0 when there is no body, when ttl_millis is missing, or when it is not a JSON
        // number.
        long ttlMillis = 0;
        // Unlike the acquire handler, this one treats the body as optional, so it is parsed only
        // when the request has content.
        if (request.hasContent()) {
            try (XContentParser parser = request.contentParser()) {
                Map<String, Object> body = parser.map();
                Object ttl = body.get("ttl_millis");
                if (ttl instanceof Number num) {
                    // longValue truncates a fractional number, so 1500.9 becomes 1500.
                    ttlMillis = num.longValue();
                }
            }
        }

        RenewDrainLeaseRequest leaseRequest = new RenewDrainLeaseRequest(token, ttlMillis);

        return channel -> client.execute(RenewDrainLeaseAction.INSTANCE, leaseRequest, new RestToXContentListener<>(channel));
    }
}
