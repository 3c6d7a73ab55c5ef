package io.obronor.autoscale.action.safety;

import io.obronor.autoscale.safety.SafetyVerdict;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * Response containing a {@link SafetyVerdict} for an autoscaler safety check.
 *
 * <p>On the wire the verdict is written as a type byte (0 = safe, 1 = unsafe,
 * 2 = wait), followed by the reason for unsafe verdicts and the reason and
 * retry delay for wait verdicts.
 */
public class AutoscaleSafetyCheckResponse extends ActionResponse implements ToXContentObject {

    private final SafetyVerdict verdict;

    public AutoscaleSafetyCheckResponse(SafetyVerdict verdict) {
        this.verdict = verdict;
    }

    /**
     * Reads the type byte written by writeTo; any byte other than 0, 1 or 2 fails the read with an
     * IOException rather than guessing a verdict.
     */
    public AutoscaleSafetyCheckResponse(StreamInput in) throws IOException {
        super(in);
        byte type = in.readByte();
        switch (type) {
            case 0 -> this.verdict = new SafetyVerdict.Safe();
            case 1 -> this.verdict = new SafetyVerdict.Unsafe(in.readString());
            // Reason is read before the retry delay, matching the write order for wait verdicts.
            case 2 -> this.verdict = new SafetyVerdict.Wait(in.readString(), in.readTimeValue());
            default -> throw new IOException("unknown safety verdict type: " + type);
        }
    }

    /**
     * A verdict subtype added without a branch here fails at send time with an
     * IllegalStateException, and needs a matching case in the stream constructor.
     */
    public void writeTo(StreamOutput out) throws IOException {
        if (verdict instanceof SafetyVerdict.Safe) {
            out.writeByte((byte) 0);
        } else if (verdict instanceof SafetyVerdict.Unsafe u) {
            out.writeByte((byte) 1);
            out.writeString(u.reason());
        } else if (verdict instanceof SafetyVerdict.Wait w) {
            out.writeByte((byte) 2);
            out.writeString(w.reason());
            out.writeTimeValue(w.retryAfter());
        } else {
            throw new IllegalStateException("Unknown safety verdict type: " + verdict.getClass().getName());
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return verdict.toXContent(builder, params);
    }

    /**
     * Returns the safety verdict.
     */
    public SafetyVerdict verdict() {
        return verdict;
    }
}
