/*
 * Handles POST /_autoscale/lease by reading a JSON body into an AcquireDrainLeaseRequest and
 * handing it to AcquireDrainLeaseAction through the node client. The body is parsed eagerly in
 * prepareRequest, so a body the parser cannot read fails before any action runs. The returned
 * consumer only executes the action and writes its response to the channel as XContent.
 */
package io.obronor.autoscale.rest;

import io.obronor.autoscale.action.drain.AcquireDrainLeaseAction;
import io.obronor.autoscale.action.drain.AcquireDrainLeaseRequest;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestAcquireDrainLeaseAction extends BaseRestHandler {

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_autoscale/lease"));
    }

    @Override
    public String getName() {
        return "autoscale_acquire_drain_lease_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Parse request body
        Set<String> nodeIds = new LinkedHashSet<>();
        // Stays 0 when ttl_millis is absent or is not a JSON number; for example, the string
        // "30000" is ignored rather than converted.
        long ttlMillis = 0;
        String holder = null;

        try (XContentParser parser = request.contentParser()) {
            Map<String, Object> body = parser.map();

            Object nodes = body.get("nodes");
            // Only a JSON array is read. Each element becomes text through String.valueOf, so a
            // null element becomes "null". The LinkedHashSet drops repeats but keeps first-seen
            // order, so ["a","b","a"] yields a, b.
            if (nodes instanceof List<?> list) {
                for (Object n : list) {
                    nodeIds.add(String.valueOf(n));
                }
            }

            Object ttl = body.get("ttl_millis");
            if (ttl instanceof Number num) {
                ttlMillis = num.longValue();
            }

            Object h = body.get("holder");
            // holder stays null when absent; any other value, even a number, is passed on in its
            // string form.
            if (h != null) {
                holder = String.valueOf(h);
            }
        }

        AcquireDrainLeaseRequest leaseRequest = new AcquireDrainLeaseRequest(nodeIds, ttlMillis, holder);

        return channel -> client.execute(AcquireDrainLeaseAction.INSTANCE, leaseRequest, new RestToXContentListener<>(channel));
    }
}
