/*
 * Delegates both stream serialization and rendering to the wrapped DrainStatus and adds no fields
 * of its own.
 */
package io.obronor.autoscale.action.drain;

import io.obronor.autoscale.safety.drain.DrainStatus;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * Wraps a {@link DrainStatus} as a Skylite ActionResponse for the transport layer.
 */
public class GetDrainStatusResponse extends ActionResponse implements ToXContentObject {

    private final DrainStatus drainStatus;

    public GetDrainStatusResponse(final DrainStatus drainStatus) {
        this.drainStatus = drainStatus;
    }

    public GetDrainStatusResponse(final StreamInput in) throws IOException {
        super(in);
        // Builds a DrainStatus straight from the stream, so the wire layout is whatever
        // DrainStatus writes.
        this.drainStatus = new DrainStatus(in);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        drainStatus.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // The output is exactly the status object's own rendering, with no wrapping object.
        return drainStatus.toXContent(builder, params);
    }

    public DrainStatus drainStatus() {
        return drainStatus;
    }
}
