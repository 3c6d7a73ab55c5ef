package io.obronor.autoscale.safety;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * Result of a safety check on an autoscale operation.
 * <p>
 * A sealed type with three possible verdicts:
 * <ul>
 *   <li>{@link Safe} -- the operation can proceed immediately</li>
 *   <li>{@link Wait} -- the operation should be retried after a delay</li>
 *   <li>{@link Unsafe} -- the operation must not proceed (hard blocker)</li>
 * </ul>
 */
public sealed interface SafetyVerdict extends ToXContentObject permits SafetyVerdict.Safe, SafetyVerdict.Wait, SafetyVerdict.Unsafe {

    /** The operation is safe to proceed immediately. */
    record Safe() implements SafetyVerdict {
        /**
         * Safe carries no reason or delay, so its output is the verdict field alone.
         */
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.startObject();
            builder.field("verdict", "SAFE");
            builder.endObject();
            return builder;
        }
    }

    /** The operation should be retried after the given duration. */
    record Wait(String reason, TimeValue retryAfter) implements SafetyVerdict {
        /**
         * Reason and retry delay are mandatory, so every Wait can always be serialized with both
         * fields.
         */
        public Wait {
            Objects.requireNonNull(reason);
            Objects.requireNonNull(retryAfter);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.startObject();
            builder.field("verdict", "WAIT");
            builder.field("reason", reason);
            // The delay is written using TimeValue's string form rather than as a number of
            // milliseconds.
            builder.field("retry_after", retryAfter.toString());
            builder.endObject();
            return builder;
        }
    }

    /** The operation must not proceed. This is a hard blocker. */
    record Unsafe(String reason) implements SafetyVerdict {
        /**
         * A hard blocker must always explain itself; a null reason fails at construction.
         */
        public Unsafe {
            Objects.requireNonNull(reason);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.startObject();
            builder.field("verdict", "UNSAFE");
            builder.field("reason", reason);
            builder.endObject();
            return builder;
        }
    }
}
