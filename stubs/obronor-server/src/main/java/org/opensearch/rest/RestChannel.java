// Stand-in for the host server's interface: where a REST handler sends its one reply.
package org.opensearch.rest;

import io.skylite.core.xcontent.XContentBuilder;

public interface RestChannel {

    XContentBuilder newBuilder();

    /**
     * OpenSearch takes a RestResponse here, which carries its own status.
     */
    void sendResponse(XContentBuilder builder);

    void sendFailure(Exception e);
}
