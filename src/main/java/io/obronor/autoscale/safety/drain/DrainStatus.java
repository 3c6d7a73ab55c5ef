/*
 * Carries one drain's progress on one node: its phase, its shard counts, the bytes remaining, and
 * time figures. The stream constructor and writeTo move it between nodes, and toXContent renders
 * it. isDrained and isTerminal classify the phase and overlap only in COMPLETED.
 */
package io.obronor.autoscale.safety.drain;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * Progress snapshot for an active drain.
 */
public class DrainStatus implements ToXContentObject, Writeable {
    private final String drainId;
    private final String nodeId;
    private final DrainPhase phase;

    private final int shardsRemaining;
    private final int shardsTotal;
    private final ByteSizeValue bytesRemaining;

    private final TimeValue elapsed;
    private final TimeValue estimatedRemaining;

    /**
     * The shard counts are taken as given, with no check that they are non-negative or that
     * shardsRemaining is at most shardsTotal; the object fields must be non-null.
     */
    public DrainStatus(
            String drainId,
            String nodeId,
            DrainPhase phase,
            int shardsRemaining,
            int shardsTotal,
            ByteSizeValue bytesRemaining,
            TimeValue elapsed,
            TimeValue estimatedRemaining) {
        this.drainId = Objects.requireNonNull(drainId);
        this.nodeId = Objects.requireNonNull(nodeId);
        this.phase = Objects.requireNonNull(phase);
        this.shardsRemaining = shardsRemaining;
        this.shardsTotal = shardsTotal;
        this.bytesRemaining = Objects.requireNonNull(bytesRemaining);
        this.elapsed = Objects.requireNonNull(elapsed);
        this.estimatedRemaining = Objects.requireNonNull(estimatedRemaining);
    }

    /**
     * Reads fields in exactly the order writeTo writes them; changing one order without the other
     * misreads every field after the change.
     */
    public DrainStatus(StreamInput in) throws IOException {
        this.drainId = in.readString();
        this.nodeId = in.readString();
        this.phase = in.readEnum(DrainPhase.class);
        this.shardsRemaining = in.readVInt();
        this.shardsTotal = in.readVInt();
        this.bytesRemaining = new ByteSizeValue(in);
        this.elapsed = in.readTimeValue();
        this.estimatedRemaining = in.readTimeValue();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(drainId);
        out.writeString(nodeId);
        out.writeEnum(phase);
        out.writeVInt(shardsRemaining);
        out.writeVInt(shardsTotal);
        bytesRemaining.writeTo(out);
        out.writeTimeValue(elapsed);
        out.writeTimeValue(estimatedRemaining);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("drain_id", drainId);
        builder.field("node_id", nodeId);
        // The phase is written as its enum name, and the size and time values as their toString
        // forms rather than raw numbers.
        builder.field("phase", phase.name());
        builder.field("shards_remaining", shardsRemaining);
        builder.field("shards_total", shardsTotal);
        builder.field("bytes_remaining", bytesRemaining.toString());
        builder.field("elapsed", elapsed.toString());
        builder.field("estimated_remaining", estimatedRemaining.toString());
        builder.endObject();
        return builder;
    }

    public String drainId() {
        return drainId;
    }

    public String nodeId() {
        return nodeId;
    }

    public DrainPhase phase() {
        return phase;
    }

    public int shardsRemaining() {
        return shardsRemaining;
    }

    public int shardsTotal() {
        return shardsTotal;
    }

    /**
     * DRAINED is drained but not terminal, CANCELLED and FAILED are terminal but not drained, and
     * EXCLUDING and RELOCATING are neither.
     */
    public boolean isDrained() {
        return phase == DrainPhase.DRAINED || phase == DrainPhase.COMPLETED;
    }

    public boolean isTerminal() {
        return phase == DrainPhase.COMPLETED || phase == DrainPhase.CANCELLED || phase == DrainPhase.FAILED;
    }
}
