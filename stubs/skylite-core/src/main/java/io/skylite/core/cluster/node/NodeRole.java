// Stand-in for the host server's class: a node role; roles are equal when their names are.
package io.skylite.core.cluster.node;

import java.util.Objects;
import java.util.Set;

public class NodeRole {

    public static final NodeRole CLUSTER_MANAGER_ROLE = new NodeRole("cluster_manager", "m", false);
    public static final NodeRole DATA_ROLE = new NodeRole("data", "d", true);
    public static final NodeRole INGEST_ROLE = new NodeRole("ingest", "i", false);

    public static final Set<NodeRole> BUILT_IN_ROLES = Set.of(CLUSTER_MANAGER_ROLE, DATA_ROLE, INGEST_ROLE);

    private final String roleName;
    private final String roleNameAbbreviation;
    private final boolean canContainData;

    protected NodeRole(String roleName, String roleNameAbbreviation, boolean canContainData) {
        this.roleName = Objects.requireNonNull(roleName);
        this.roleNameAbbreviation = Objects.requireNonNull(roleNameAbbreviation);
        this.canContainData = canContainData;
    }

    public String roleName() {
        return roleName;
    }

    public boolean canContainData() {
        return canContainData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeRole other && other.roleName.equals(roleName);
    }

    @Override
    public int hashCode() {
        return roleName.hashCode();
    }

    @Override
    public String toString() {
        return roleName + "(" + roleNameAbbreviation + ")";
    }

    /** A role that is not built in. */
    public static class DynamicRole extends NodeRole {
        public DynamicRole(String roleName, String roleNameAbbreviation, boolean canContainData) {
            super(roleName, roleNameAbbreviation, canContainData);
        }
    }
}
