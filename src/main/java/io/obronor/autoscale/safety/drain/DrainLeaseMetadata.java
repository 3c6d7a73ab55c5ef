/*
 * Stores drain leases as an immutable token-to-lease map inside cluster metadata, with a wire form
 * and an XContent form. Changes go only through the static putLease, renewLease and removeLease
 * methods. Each takes the current instance, which may be null, drops the leases expired at the
 * given time, and returns a new instance for the caller to store. hasActiveLease decides expiry
 * against a clock value the caller passes in.
 */
package io.obronor.autoscale.safety.drain;

import io.skylite.ObronorVersion;
import io.skylite.Version;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.common.AbstractNamedDiffable;
import io.skylite.core.common.NamedDiff;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Cluster state custom holding the active drain leases, keyed by token.
 *
 * Leases are expired as part of every mutation: stale entries are dropped,
 * which means an abandoned lease cannot accumulate.
 */
public class DrainLeaseMetadata extends AbstractNamedDiffable<Metadata.Custom> implements Metadata.Custom {
    public static final String TYPE = "autoscale_drain_leases";

    /**
     * Shared instance with no leases; removeLease returns null rather than this when nothing is
     * left.
     */
    public static final DrainLeaseMetadata EMPTY = new DrainLeaseMetadata(Collections.emptyMap());

    private final Map<String, DrainLease> leases;

    public DrainLeaseMetadata(Map<String, DrainLease> leases) {
        // Map.copyOf rejects null keys and values and does not keep insertion order, so iteration
        // order in writeTo and toXContent is unspecified.
        this.leases = Map.copyOf(Objects.requireNonNull(leases));
    }

    public DrainLeaseMetadata(StreamInput in) throws IOException {
        // The wire format is a variable-length count followed by that many leases, matching
        // writeTo.
        int size = in.readVInt();
        Map<String, DrainLease> mutable = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            DrainLease lease = new DrainLease(in);
            // Keyed by the token the lease carries, so if two streamed leases share a token the
            // later one wins.
            mutable.put(lease.token(), lease);
        }
        this.leases = Map.copyOf(mutable);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(leases.size());
        for (DrainLease lease : leases.values()) {
            lease.writeTo(out);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject("leases");
        for (Map.Entry<String, DrainLease> entry : leases.entrySet()) {
            builder.field(entry.getKey());
            entry.getValue().toXContent(builder, params);
        }
        builder.endObject();
        return builder;
    }

    /**
     * TYPE must match getWriteableName for diffs to be read under the same name.
     */
    public static NamedDiff<Metadata.Custom> readDiffFrom(StreamInput in) throws IOException {
        return readDiffFrom(Metadata.Custom.class, TYPE, in);
    }

    @Override
    public String getWriteableName() {
        return TYPE;
    }

    @Override
    public Version getMinimalSupportedVersion() {
        return ObronorVersion.V_0_12_0;
    }

    @Override
    public EnumSet<Metadata.XContentContext> context() {
        // Returned only for the API context, so the leases appear in API output but not in other
        // metadata XContent.
        return EnumSet.of(Metadata.XContentContext.API);
    }

    /**
     * Whether an unexpired lease currently covers the given node.
     */
    public boolean hasActiveLease(String nodeId, long nowMillis) {
        // Expiry and coverage are decided by DrainLease itself, so an expired lease that no
        // mutation has pruned yet still counts as inactive here.
        for (DrainLease lease : leases.values()) {
            if (!lease.isExpired(nowMillis) && lease.covers(nodeId)) {
                return true;
            }
        }
        return false;
    }

    public DrainLease getLease(String token) {
        return leases.get(token);
    }

    public Map<String, DrainLease> getLeases() {
        return leases;
    }

    public boolean isEmpty() {
        return leases.isEmpty();
    }

    /**
     * Returns a copy of the current state with the lease added. Expired leases
     * are dropped on the way through.
     */
    public static DrainLeaseMetadata putLease(DrainLeaseMetadata current, DrainLease lease, long nowMillis) {
        // The map is rebuilt, so the input instance is left unchanged; a null current counts as no
        // leases.
        Map<String, DrainLease> mutable = new LinkedHashMap<>();
        if (current != null) {
            for (DrainLease existing : current.leases.values()) {
                if (!existing.isExpired(nowMillis)) {
                    mutable.put(existing.token(), existing);
                }
            }
        }
        // Put after pruning and without an expiry check, so the new lease is kept even if it has
        // already expired, and it replaces any live lease with the same token.
        mutable.put(lease.token(), lease);
        return new DrainLeaseMetadata(mutable);
    }

    /**
     * Returns a copy of the current state with the lease's expiry pushed out.
     * Expired leases are dropped on the way through.
     */
    public static DrainLeaseMetadata renewLease(
        DrainLeaseMetadata current,
        String token,
        long newExpiryMillis,
        long nowMillis
    ) {
        Map<String, DrainLease> mutable = new LinkedHashMap<>();
        if (current != null) {
            for (DrainLease existing : current.leases.values()) {
                // Expired leases are dropped before the token match, so renewing a lapsed token
                // removes it instead of reviving it.
                if (existing.isExpired(nowMillis)) {
                    continue;
                }
                if (existing.token().equals(token)) {
                    mutable.put(token, existing.withExpiry(newExpiryMillis));
                } else {
                    mutable.put(existing.token(), existing);
                }
            }
        }
        // Never null, unlike removeLease: renewing the only lease after it has lapsed yields an
        // empty instance.
        return new DrainLeaseMetadata(mutable);
    }

    /**
     * Returns a copy of the current state without the named lease. Expired
     * leases are dropped on the way through. Returns null when nothing is left.
     */
    public static DrainLeaseMetadata removeLease(DrainLeaseMetadata current, String token, long nowMillis) {
        if (current == null) {
            return null;
        }
        Map<String, DrainLease> mutable = new LinkedHashMap<>();
        for (DrainLease existing : current.leases.values()) {
            if (existing.token().equals(token) || existing.isExpired(nowMillis)) {
                continue;
            }
            mutable.put(existing.token(), existing);
        }
        // Removing the last live lease returns null, so the caller can drop the custom; an unknown
        // token still prunes expired leases.
        return mutable.isEmpty() ? null : new DrainLeaseMetadata(mutable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrainLeaseMetadata that = (DrainLeaseMetadata) o;
        // Equality rests only on the lease maps.
        return leases.equals(that.leases);
    }

    @Override
    public int hashCode() {
        return leases.hashCode();
    }
}
