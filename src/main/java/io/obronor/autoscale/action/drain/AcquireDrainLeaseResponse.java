/*
 * Carries the token issued when a drain lease is acquired. Between nodes it travels as a single
 * string, and REST clients get it as a one-field JSON object whose "token" key the lease tests
 * read before they renew or release the lease.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * Reply to a lease acquisition, carrying the token the holder needs to renew or release the lease.
 */
public class AcquireDrainLeaseResponse extends ActionResponse implements ToXContentObject {

    /**
     * Token as issued; the renew and release routes take it as a path segment.
     */
    private final String token;

    public AcquireDrainLeaseResponse(final String token) {
        this.token = token;
    }

    public AcquireDrainLeaseResponse(final StreamInput in) throws IOException {
        super(in);
        // Reads back the one string that writeTo writes, so if fields are added, both sides must
        // keep the same order.
        this.token = in.readString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(token);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // Renders as {"token": "..."}, the shape callers parse to get the token.
        builder.startObject();
        builder.field("token", token);
        builder.endObject();
        return builder;
    }

    public String token() {
        return token;
    }
}
