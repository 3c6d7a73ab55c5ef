/*
 * Holds the result of starting a drain: its id, the node, the shard count and an estimated
 * duration as text. It renders these as an object with snake_case field names.
 */
package io.obronor.autoscale.action.drain;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public class DrainNodeResponse extends ActionResponse implements ToXContentObject {

    private final String drainId;
    private final String nodeId;
    private final int totalShards;
    /**
     * The duration is kept as preformatted text and written out unchanged.
     */
    private final String estimatedDuration;

    public DrainNodeResponse(final String drainId, final String nodeId,
                             final int totalShards, final String estimatedDuration) {
        this.drainId = drainId;
        this.nodeId = nodeId;
        this.totalShards = totalShards;
        this.estimatedDuration = estimatedDuration;
    }

    public DrainNodeResponse(final StreamInput in) throws IOException {
        super(in);
        // Fields are read in the order writeTo writes them; the shard count uses a variable-length
        // int.
        this.drainId = in.readString();
        this.nodeId = in.readString();
        this.totalShards = in.readVInt();
        this.estimatedDuration = in.readString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(drainId);
        out.writeString(nodeId);
        out.writeVInt(totalShards);
        out.writeString(estimatedDuration);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("drain_id", drainId);
        builder.field("node", nodeId);
        // The phase is always the literal EXCLUDING; it is neither stored in the object nor sent
        // over the stream.
        builder.field("phase", "EXCLUDING");
        builder.field("shards_total", totalShards);
        builder.field("estimated_duration", estimatedDuration);
        builder.endObject();
        return builder;
    }

    public String drainId() {
        return drainId;
    }
}
