package io.obronor.autoscale.capacity;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * Capacity result returned by the autoscale capacity engine. Represents the
 * aggregated resource requirements for a tier after all deciders have
 * contributed their estimates.
 */
public class AutoscaleCapacity implements Writeable, ToXContentObject {

    private final AutoscaleResources total;
    private final AutoscaleResources node;
    private final ScaleDirection direction;
    private final ScalePriority priority;
    private final String reason;

    /**
     * Creates a new capacity result.
     *
     * @param total     total resources required across the tier
     * @param node      minimum per-node resources required
     * @param direction scaling direction
     * @param priority  urgency priority
     * @param reason    human-readable explanation
     */
    public AutoscaleCapacity(AutoscaleResources total, AutoscaleResources node,
                             ScaleDirection direction, ScalePriority priority, String reason) {
        // All fields are non-null, so equals, hashCode and writeTo never need null checks.
        this.total = Objects.requireNonNull(total);
        this.node = Objects.requireNonNull(node);
        this.direction = Objects.requireNonNull(direction);
        this.priority = Objects.requireNonNull(priority);
        this.reason = Objects.requireNonNull(reason);
    }

    /**
     * Reads from a stream.
     */
    public AutoscaleCapacity(StreamInput in) throws IOException {
        // Fields are read in the same order writeTo writes them.
        this.total = new AutoscaleResources(in);
        this.node = new AutoscaleResources(in);
        this.direction = in.readEnum(ScaleDirection.class);
        this.priority = in.readEnum(ScalePriority.class);
        this.reason = in.readString();
    }

    public void writeTo(StreamOutput out) throws IOException {
        total.writeTo(out);
        node.writeTo(out);
        out.writeEnum(direction);
        out.writeEnum(priority);
        out.writeString(reason);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("total");
        total.toXContent(builder, params);
        builder.field("node");
        node.toXContent(builder, params);
        builder.field("direction", direction.name());
        builder.field("priority", priority.name());
        builder.field("reason", reason);
        builder.endObject();
        return builder;
    }

    public AutoscaleResources total() { return total; }
    public AutoscaleResources node() { return node; }
    public ScaleDirection direction() { return direction; }
    public ScalePriority priority() { return priority; }
    public String reason() { return reason; }

    /**
     * Returns the more demanding of two capacities. Used to aggregate
     * results across multiple deciders: the highest priority wins,
     * and resources are maximized when both scale in the same direction.
     *
     * @param a first capacity
     * @param b second capacity
     * @return the more demanding capacity
     */
    public static AutoscaleCapacity max(AutoscaleCapacity a, AutoscaleCapacity b) {
        // Null stands for "no result yet", letting callers fold from null; if both are null the
        // result is null.
        if (a == null) return b;
        if (b == null) return a;

        // Priority comparison first: higher priority wins
        int priorityCompare = a.priority.compareTo(b.priority);
        // Compares enum ordinals, so the higher-priority constant must be declared later in
        // ScalePriority.
        if (priorityCompare == 0) {
            // Same priority: direction is the demand signal.
            // When directions likewise match, maxResources() takes the peak
            // of both, so the choice below doesn't affect the numbers.
            priorityCompare = Integer.compare(demandRank(a.direction), demandRank(b.direction));
        }
        // On a full tie in priority and direction, a wins, so the earlier decider's reason is
        // kept.
        AutoscaleCapacity winner = priorityCompare >= 0 ? a : b;

        // Take the maximum of resources from both.
        // Guard the merge on direction too: maxResources() is only a
        // coherent peak when both sides scale in the same direction. An
        // equal-priority DOWN must not floor-clamp an UP's resources.
        if (a.direction == b.direction) {
            // Example: both UP with totals of 3 and 5 nodes give 5 nodes, with the winner's reason
            // and priority.
            return new AutoscaleCapacity(
                maxResources(a.total, b.total),
                maxResources(a.node, b.node),
                winner.direction,
                winner.priority,
                winner.reason
            );
        }
        // Mixed directions keep only the winner's resources; a DOWN at higher priority still beats
        // an UP.
        return new AutoscaleCapacity(
            winner.total, winner.node, winner.direction, winner.priority, winner.reason);
    }

    /**
     * Orders scale directions by demand: UP > STEADY > anything else. At equal
     * priority, an UP verdict is a more conservative decision than a
     * STEADY or DOWN one, so it must win the direction.
     */
    private static int demandRank(ScaleDirection direction) {
        return switch (direction) {
            case UP -> 2;
            case STEADY -> 1;
            // Any direction other than UP and STEADY ranks lowest, including ones added later.
            default -> 0;
        };
    }

    /**
     * Each field is maximized on its own, so the result may match neither input, e.g. storage from
     * a and processors from b.
     */
    private static AutoscaleResources maxResources(AutoscaleResources a, AutoscaleResources b) {
        return new AutoscaleResources(
            a.storage().getBytes() >= b.storage().getBytes() ? a.storage() : b.storage(),
            a.memory().getBytes() >= b.memory().getBytes() ? a.memory() : b.memory(),
            Math.max(a.processors(), b.processors()),
            Math.max(a.nodeCount(), b.nodeCount())
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoscaleCapacity that = (AutoscaleCapacity) o;
        return total.equals(that.total) && node.equals(that.node)
                && direction == that.direction && priority == that.priority
                && reason.equals(that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(total, node, direction, priority, reason);
    }
}
