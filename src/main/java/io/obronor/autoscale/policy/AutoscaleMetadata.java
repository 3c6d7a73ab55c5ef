/*
 * Keeps the autoscale policies, keyed by policy name, as an immutable piece of custom cluster
 * metadata. Instances never change: putPolicy and deletePolicy copy the map, edit the copy and
 * build a new instance, and they treat a null current value as having no policies. The same map is
 * written to the transport stream as a count followed by each policy, and to XContent as a
 * "policies" object, with a matching reader for each. Equality and hash depend on the map alone.
 */
package io.obronor.autoscale.policy;

import io.skylite.ObronorVersion;
import io.skylite.ResourceNotFoundException;
import io.skylite.Version;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.common.AbstractNamedDiffable;
import io.skylite.core.common.NamedDiff;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Cluster state custom metadata for the Autoscale plugin.
 */
public class AutoscaleMetadata extends AbstractNamedDiffable<Metadata.Custom> implements Metadata.Custom {

    /**
     * Used as the writeable name and as the type under which diffs are read.
     */
    public static final String TYPE = "autoscale";
    public static final AutoscaleMetadata EMPTY = new AutoscaleMetadata(Collections.emptyMap());

    private final Map<String, AutoscalePolicy> policies;

    public AutoscaleMetadata(Map<String, AutoscalePolicy> policies) {
        // Map.copyOf makes the map unmodifiable, rejects null keys and values, and does not keep
        // insertion order, so policies are written in no set order.
        this.policies = Map.copyOf(Objects.requireNonNull(policies));
    }

    /**
     * Reads what writeTo writes: a count, then that many policies, each keyed by its own name. A
     * later policy with a repeated name replaces the earlier one.
     */
    public AutoscaleMetadata(StreamInput in) throws IOException {
        int size = in.readVInt();
        Map<String, AutoscalePolicy> mutable = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            AutoscalePolicy policy = new AutoscalePolicy(in);
            mutable.put(policy.name(), policy);
        }
        this.policies = Map.copyOf(mutable);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(policies.size());
        for (AutoscalePolicy policy : policies.values()) {
            policy.writeTo(out);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Writes a named field into the builder's open object instead of opening its own, so the
        // caller supplies the enclosing object.
        builder.startObject("policies");
        for (Map.Entry<String, AutoscalePolicy> entry : policies.entrySet()) {
            builder.field(entry.getKey());
            entry.getValue().toXContent(builder, params);
        }
        builder.endObject();
        return builder;
    }

    /**
     * Accepts a parser placed before the object, on its start token or on its first field name.
     * Each entry under "policies" is keyed by the name inside the policy body, not by the entry's
     * field name. Any other top-level field is skipped.
     */
    public static AutoscaleMetadata fromXContent(XContentParser parser) throws IOException {
        Map<String, AutoscalePolicy> policies = new LinkedHashMap<>();

        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
        }

        for (; token == XContentParser.Token.FIELD_NAME; token = parser.nextToken()) {
            String fieldName = parser.currentName();
            // Moves onto the field's value, so skipChildren skips an object or array whole and
            // leaves a scalar as is.
            parser.nextToken();
            if ("policies".equals(fieldName)) {
                while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
                    if (parser.currentToken() == XContentParser.Token.FIELD_NAME) {
                        // Steps onto the policy's start object. The policy parser stops on its end
                        // object, so the next nextToken reaches the following entry.
                        parser.nextToken();
                        AutoscalePolicy policy = AutoscalePolicy.fromXContent(parser);
                        policies.put(policy.name(), policy);
                    }
                }
            } else {
                parser.skipChildren();
            }
        }

        return new AutoscaleMetadata(policies);
    }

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
        return Metadata.ALL_CONTEXTS;
    }

    /**
     * Returns null when no policy has that name.
     */
    public AutoscalePolicy getPolicy(String name) {
        return policies.get(name);
    }

    public Map<String, AutoscalePolicy> getPolicies() {
        return policies;
    }

    public boolean isEmpty() {
        return policies.isEmpty();
    }

    /**
     * Returns a new AutoscaleMetadata with the given policy added or updated.
     */
    public static AutoscaleMetadata putPolicy(AutoscaleMetadata current, AutoscalePolicy policy) {
        // A policy whose name is already present replaces the old one.
        Map<String, AutoscalePolicy> mutable = new LinkedHashMap<>(current == null ? Collections.emptyMap() : current.policies);
        mutable.put(policy.name(), policy);
        return new AutoscaleMetadata(mutable);
    }

    /**
     * Returns a new AutoscaleMetadata with the given policy removed.
     *
     * @throws ResourceNotFoundException if the policy does not exist
     */
    public static AutoscaleMetadata deletePolicy(AutoscaleMetadata current, String policyName) {
        if (current == null || !current.policies.containsKey(policyName)) {
            throw new ResourceNotFoundException("autoscale policy [" + policyName + "] does not exist");
        }
        Map<String, AutoscalePolicy> mutable = new LinkedHashMap<>(current.policies);
        mutable.remove(policyName);
        return new AutoscaleMetadata(mutable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoscaleMetadata that = (AutoscaleMetadata) o;
        return policies.equals(that.policies);
    }

    @Override
    public int hashCode() {
        return policies.hashCode();
    }
}
