// Stand-in for the host server's class: turns a REST request into an action call.
package org.opensearch.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;

public abstract class BaseRestHandler implements RestHandler {

    @FunctionalInterface
    protected interface RestChannelConsumer {
        void accept(RestChannel channel) throws Exception;
    }

    public abstract String getName();

    protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException;

    public void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception {
        // Unknown parameters pass here; OpenSearch rejects unconsumed ones with
        // IllegalArgumentException.
        prepareRequest(request, client).accept(channel);
    }
}
