/*
 * Describes one autoscale policy: its name, the node roles it covers, per-decider settings keyed
 * by decider name, node count bounds and whether scale-down is allowed. Instances are immutable,
 * because the constructors copy roles and deciders into unmodifiable collections. A policy travels
 * through the transport stream by writeTo and the stream constructor, which must keep the same
 * field order. It travels through XContent by toXContent and the two fromXContent parsers, which
 * share their field handling and differ only in where the name may come from. On every read,
 * resolveRole turns role names back into roles.
 */
package io.obronor.autoscale.policy;

import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a single autoscale policy that defines which node roles,
 * which deciders to use, and their per-decider settings.
 */
public class AutoscalePolicy implements Writeable, ToXContentObject {

    private final String name;
    private final Set<NodeRole> roles;
    private final Map<String, Settings> deciders;
    private final int minNodes;
    private final int maxNodes;
    private final boolean scaleDownEnabled;

    public AutoscalePolicy(String name, Set<NodeRole> roles, Map<String, Settings> deciders, int minNodes, int maxNodes, boolean scaleDownEnabled) {
        // A null name fails here; Set.copyOf and Map.copyOf also throw on a null collection or
        // null elements.
        this.name = Objects.requireNonNull(name);
        this.roles = Set.copyOf(roles);
        this.deciders = Map.copyOf(deciders);
        // Both bounds are stored as given; this class does not check them.
        this.minNodes = minNodes;
        this.maxNodes = maxNodes;
        this.scaleDownEnabled = scaleDownEnabled;
    }

    public AutoscalePolicy(StreamInput in) throws IOException {
        this.name = in.readString();
        // Roles travel as names only and are rebuilt by resolveRole, so a built-in name comes back
        // as the built-in role instance.
        Set<String> roleNames = in.readSet(StreamInput::readString);
        this.roles = roleNames.stream().map(AutoscalePolicy::resolveRole).collect(Collectors.toUnmodifiableSet());
        int deciderCount = in.readVInt();
        // Decider entries follow a count and are read as name then settings, matching writeTo.
        LinkedHashMap<String, Settings> mutableDeciders = new LinkedHashMap<>(deciderCount);
        for (int i = 0; i < deciderCount; i++) {
            mutableDeciders.put(in.readString(), Settings.readSettingsFromStream(in));
        }
        this.deciders = Map.copyOf(mutableDeciders);
        this.minNodes = in.readVInt();
        this.maxNodes = in.readVInt();
        this.scaleDownEnabled = in.readBoolean();
    }

    /**
     * The field order here is the wire format. The stream constructor reads in the same order, so
     * a change to one must be made in the other.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(name);
        out.writeCollection(roles, (o, role) -> o.writeString(role.roleName()));
        out.writeVInt(deciders.size());
        for (Map.Entry<String, Settings> entry : deciders.entrySet()) {
            out.writeString(entry.getKey());
            Settings.writeSettingsToStream(entry.getValue(), out);
        }
        out.writeVInt(minNodes);
        out.writeVInt(maxNodes);
        out.writeBoolean(scaleDownEnabled);
    }

    /**
     * Matches the name against the built-in roles first. Any other name becomes a dynamic role
     * abbreviated to its first character, e.g. "warm_tier" to "w". The name must be non-empty,
     * since substring(0, 1) throws on an empty string.
     */
    static NodeRole resolveRole(String roleName) {
        for (NodeRole builtIn : NodeRole.BUILT_IN_ROLES) {
            if (builtIn.roleName().equals(roleName)) {
                return builtIn;
            }
        }
        return new NodeRole.DynamicRole(roleName, roleName.substring(0, 1), false);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("name", name);
        // Roles are written as an array of names in the set's iteration order, which is not fixed.
        builder.array("roles", roles.stream().map(NodeRole::roleName).toArray(String[]::new));
        builder.startObject("deciders");
        for (Map.Entry<String, Settings> entry : deciders.entrySet()) {
            // Each decider's settings go inside an object named after the decider.
            builder.startObject(entry.getKey());
            entry.getValue().toXContent(builder, params);
            builder.endObject();
        }
        builder.endObject();
        builder.field("min_nodes", minNodes);
        builder.field("max_nodes", maxNodes);
        builder.field("scale_down_enabled", scaleDownEnabled);
        builder.endObject();
        return builder;
    }

    /**
     * Parses a policy object, starting before it, on its start token or on its first field.
     * Missing fields keep their defaults: min_nodes 1, max_nodes Integer.MAX_VALUE, scale-down on,
     * no roles and no deciders. Unknown fields are skipped, and the loop ends on the policy's end
     * object.
     */
    public static AutoscalePolicy fromXContent(XContentParser parser) throws IOException {
        String name = null;
        Set<String> roleNames = new HashSet<>();
        Map<String, Settings> deciders = new LinkedHashMap<>();
        int minNodes = 1;
        int maxNodes = Integer.MAX_VALUE;
        boolean scaleDownEnabled = true;

        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
        }

        for (; token == XContentParser.Token.FIELD_NAME; token = parser.nextToken()) {
            String fieldName = parser.currentName();
            // Advances to the value so that each case can read it directly.
            parser.nextToken();

            switch (fieldName) {
                case "name":
                    name = parser.text();
                    break;
                case "roles":
                    // Repeated role names collapse into one in the set.
                    while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                        roleNames.add(parser.text());
                    }
                    break;
                case "deciders":
                    while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
                        if (parser.currentToken() == XContentParser.Token.FIELD_NAME) {
                            String deciderName = parser.currentName();
                            parser.nextToken();
                            // A repeated decider name keeps only its last settings.
                            deciders.put(deciderName, Settings.fromXContent(parser));
                        }
                    }
                    break;
                case "min_nodes":
                    minNodes = parser.intValue();
                    break;
                case "max_nodes":
                    maxNodes = parser.intValue();
                    break;
                case "scale_down_enabled":
                    scaleDownEnabled = parser.booleanValue();
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        // The body must contain a name; without one this throws NullPointerException with this
        // message.
        Objects.requireNonNull(name, "policy name is required");
        Set<NodeRole> roles = roleNames.stream().map(AutoscalePolicy::resolveRole).collect(Collectors.toUnmodifiableSet());
        return new AutoscalePolicy(name, roles, deciders, minNodes, maxNodes, scaleDownEnabled);
    }

    /**
     * Parses an AutoscalePolicy from XContent. The {@code name} field in the body is used if present;
     * otherwise the name from the URL path parameter is used.
     */
    public static AutoscalePolicy fromXContent(XContentParser parser, String urlName) throws IOException {
        // Same defaults and field handling as the one-argument parser; only the name fallback
        // differs.
        String name = null;
        Set<String> roleNames = new HashSet<>();
        Map<String, Settings> deciders = new LinkedHashMap<>();
        int minNodes = 1;
        int maxNodes = Integer.MAX_VALUE;
        boolean scaleDownEnabled = true;

        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
        }

        for (; token == XContentParser.Token.FIELD_NAME; token = parser.nextToken()) {
            String fieldName = parser.currentName();
            parser.nextToken();

            switch (fieldName) {
                case "name":
                    name = parser.text();
                    break;
                case "roles":
                    while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                        roleNames.add(parser.text());
                    }
                    break;
                case "deciders":
                    while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
                        if (parser.currentToken() == XContentParser.Token.FIELD_NAME) {
                            String deciderName = parser.currentName();
                            parser.nextToken();
                            deciders.put(deciderName, Settings.fromXContent(parser));
                        }
                    }
                    break;
                case "min_nodes":
                    minNodes = parser.intValue();
                    break;
                case "max_nodes":
                    maxNodes = parser.intValue();
                    break;
                case "scale_down_enabled":
                    scaleDownEnabled = parser.booleanValue();
                    break;
                default:
                    parser.skipChildren();
                    break;
            }
        }

        // Body name takes precedence, fall back to URL name
        if (name == null) {
            name = urlName;
        }
        // Fails only when neither the body nor urlName supplies a name.
        Objects.requireNonNull(name, "policy name is required");
        Set<NodeRole> roles = roleNames.stream().map(AutoscalePolicy::resolveRole).collect(Collectors.toUnmodifiableSet());
        return new AutoscalePolicy(name, roles, deciders, minNodes, maxNodes, scaleDownEnabled);
    }

    public String name() {
        return name;
    }

    public Set<NodeRole> roles() {
        return roles;
    }

    public Map<String, Settings> deciders() {
        return deciders;
    }

    /**
     * A decider with no entry gets empty settings, so every setting lookup on them finds nothing
     * set.
     */
    public Settings deciderSettings(String deciderName) {
        return deciders.getOrDefault(deciderName, Settings.EMPTY);
    }

    public int minNodes() {
        return minNodes;
    }

    public int maxNodes() {
        return maxNodes;
    }

    public boolean scaleDownEnabled() {
        return scaleDownEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoscalePolicy that = (AutoscalePolicy) o;
        // All six fields take part, matching hashCode.
        return minNodes == that.minNodes
                && maxNodes == that.maxNodes
                && scaleDownEnabled == that.scaleDownEnabled
                && name.equals(that.name)
                && roles.equals(that.roles)
                && deciders.equals(that.deciders);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, roles, deciders, minNodes, maxNodes, scaleDownEnabled);
    }
}
