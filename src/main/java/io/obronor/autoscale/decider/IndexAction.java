/*
 * Holds one per-index recommendation, such as cutting an index's replicas from a current to a
 * target count, and carries it between nodes and into JSON output. The stream constructor reads
 * fields in the order writeTo writes them: index, type, current replicas, target replicas.
 */
package io.obronor.autoscale.decider;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

public class IndexAction implements Writeable, ToXContentObject {

    public enum Type {
        REDUCE_REPLICAS,
        CLOSE,
        REOPEN
    }

    private final String index;
    private final Type type;
    private final int currentReplicas;
    private final int targetReplicas;

    /**
     * index and type must be non-null; the replica counts are stored as given with no range check.
     */
    public IndexAction(String index, Type type, int currentReplicas, int targetReplicas) {
        this.index = Objects.requireNonNull(index);
        this.type = Objects.requireNonNull(type);
        this.currentReplicas = currentReplicas;
        this.targetReplicas = targetReplicas;
    }

    /**
     * Must mirror writeTo's field order, since reordering either side breaks reading of values
     * written by the other.
     */
    public IndexAction(StreamInput in) throws IOException {
        this.index = in.readString();
        this.type = in.readEnum(Type.class);
        this.currentReplicas = in.readVInt();
        this.targetReplicas = in.readVInt();
    }

    public String index() {
        return index;
    }

    public Type type() {
        return type;
    }

    public int currentReplicas() {
        return currentReplicas;
    }

    public int targetReplicas() {
        return targetReplicas;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeEnum(type);
        out.writeVInt(currentReplicas);
        out.writeVInt(targetReplicas);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("index", index);
        // The action field is the lowercased enum name, e.g. REDUCE_REPLICAS is written as
        // "reduce_replicas".
        builder.field("action", type.name().toLowerCase(Locale.ROOT));
        builder.field("current_replicas", currentReplicas);
        builder.field("target_replicas", targetReplicas);
        builder.endObject();
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexAction that = (IndexAction) o;
        // Equality and hashCode use all four fields, so two actions on the same index with
        // different counts are distinct.
        return currentReplicas == that.currentReplicas
                && targetReplicas == that.targetReplicas
                && Objects.equals(index, that.index)
                && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, type, currentReplicas, targetReplicas);
    }
}
