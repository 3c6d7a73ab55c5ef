// Stand-in for the host server's class: replies with the response's JSON, or with the failure.
package org.opensearch.rest.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import org.opensearch.rest.RestChannel;

public class RestToXContentListener<Response extends ToXContentObject> implements ActionListener<Response> {

    private final RestChannel channel;

    public RestToXContentListener(RestChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onResponse(Response response) {
        try {
            XContentBuilder builder = channel.newBuilder();
            // Uses empty params here, unlike OpenSearch, which passes the REST request's
            // parameters to toXContent.
            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
            channel.sendResponse(builder);
        } catch (Exception e) {
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception e) {
        channel.sendFailure(e);
    }
}
