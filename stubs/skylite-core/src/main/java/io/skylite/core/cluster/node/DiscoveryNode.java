// Stand-in for the host server's class: a node of the cluster.
package io.skylite.core.cluster.node;

import java.util.Objects;
import java.util.Set;

public class DiscoveryNode {

    private final String id;
    private final String name;
    private final Set<NodeRole> roles;

    public DiscoveryNode(String id, String name, Set<NodeRole> roles) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.roles = Set.copyOf(roles);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<NodeRole> getRoles() {
        return roles;
    }

    public boolean canContainData() {
        return roles.stream().anyMatch(NodeRole::canContainData);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiscoveryNode other && other.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "{" + name + "}{" + id + "}";
    }
}
