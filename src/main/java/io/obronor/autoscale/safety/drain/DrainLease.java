package io.obronor.autoscale.safety.drain;

import io.skylite.ObronorVersion;
import io.skylite.Version;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Representation of an active drain lease.
 * <p>
 * A lease asserts that the listed nodes must not be drained while the lease is
 * held (it is "in use" by some external dependency).
 * <p>
 * Leases are expiry-bounded rather than permanent: once {@link #isExpired(long)}
 * the lease no longer blocks drain. The expiry can be extended with
 * {@link #withExpiry(long)}.
 */
public final class DrainLease implements Writeable, ToXContentObject {

    private final String token;
    private final Set<String> nodeIds;
    private final long expiryMillis;
    private final String holder;

    public DrainLease(String token, Set<String> nodeIds, long expiryMillis, String holder) {
        this.token = Objects.requireNonNull(token, "token");
        // Copies the node set into an immutable set, so later changes to the caller's set have no
        // effect and a null element throws.
        this.nodeIds = Set.copyOf(Objects.requireNonNull(nodeIds, "nodeIds"));
        this.expiryMillis = expiryMillis;
        // Holder may be null; the stream form and XContent handle its absence.
        this.holder = holder;
    }

    /**
     * Reads fields in exactly the order writeTo writes them; changing either side alone breaks the
     * wire format.
     */
    public DrainLease(StreamInput in) throws IOException {
        this.token = in.readString();
        this.nodeIds = in.readSet(StreamInput::readString);
        this.expiryMillis = in.readLong();
        this.holder = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(token);
        out.writeStringCollection(nodeIds);
        out.writeLong(expiryMillis);
        out.writeOptionalString(holder);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("token", token);
        builder.array("nodes", nodeIds.toArray(new String[0]));
        builder.field("expiry_millis", expiryMillis);
        if (holder != null) {
            builder.field("holder", holder);
        }
        builder.endObject();
        return builder;
    }

    /** Returns a copy of this lease with a new expiry. */
    public DrainLease withExpiry(long newExpiryMillis) {
        // Keeps token, nodes and holder and changes only the expiry; the original lease is left
        // unchanged.
        return new DrainLease(token, nodeIds, newExpiryMillis, holder);
    }

    /** {@code true} once the lease has elapsed and no longer blocks drain. */
    public boolean isExpired(long nowMillis) {
        // Expiry is inclusive: at now equal to expiryMillis the lease no longer blocks drain.
        return nowMillis >= expiryMillis;
    }

    /** {@code true} if this lease covers the given node id. */
    public boolean covers(String nodeId) {
        return nodeIds.contains(nodeId);
    }

    public String token() {
        return token;
    }

    public Set<String> nodeIds() {
        return nodeIds;
    }

    public long expiryMillis() {
        return expiryMillis;
    }

    /** Optional holder identity; may be {@code null}. */
    public String holder() {
        return holder;
    }

    /** Minimum Obronor version that supports this lease. */
    public static Version minimalSupportedVersion() {
        return ObronorVersion.V_0_12_0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrainLease that = (DrainLease) o;
        return expiryMillis == that.expiryMillis
                && token.equals(that.token)
                && nodeIds.equals(that.nodeIds)
                && Objects.equals(holder, that.holder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, nodeIds, expiryMillis, holder);
    }

    @Override
    public String toString() {
        // Copies the set only for printing; element order follows the set's iteration and is not
        // sorted.
        return "DrainLease{token=" + token + ", nodeIds=" + new LinkedHashSet<>(nodeIds)
                + ", expiryMillis=" + expiryMillis
                + (holder != null ? ", holder=" + holder : "") + "}";
    }
}
