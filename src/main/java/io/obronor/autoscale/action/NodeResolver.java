package io.obronor.autoscale.action;

import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.DiscoveryNodes;

/**
 * Shared utilities used across autoscale transport actions.
 */
public final class NodeResolver {

    /**
     * Static helpers only; never instantiated.
     */
    private NodeResolver() {}

    /**
     * Resolve a node identifier that may be a node ID or a node name.
     *
     * @param nodes      current cluster nodes
     * @param idOrName   node ID or node name
     * @return the matching {@link DiscoveryNode}, or {@code null} if not found
     */
    public static DiscoveryNode byIdOrName(DiscoveryNodes nodes, String idOrName) {
        // An ID match wins over a name match, so a node whose name equals another node's ID
        // resolves to the node with that ID.
        DiscoveryNode node = nodes.get(idOrName);
        if (node != null) {
            return node;
        }
        // Names need not be unique; the first node in iteration order with a matching name is
        // returned.
        for (DiscoveryNode candidate : nodes) {
            if (candidate.getName().equals(idOrName)) {
                return candidate;
            }
        }
        return null;
    }
}
