// Stand-in for the host server's class: one node's info, holding only the metrics asked for.
package io.skylite.core.action.admin.cluster.node.info;

import io.skylite.core.cluster.node.DiscoveryNode;

import java.util.List;

public class NodeInfo {

    private final DiscoveryNode node;
    private final List<Object> infos;

    public NodeInfo(DiscoveryNode node, List<Object> infos) {
        this.node = node;
        this.infos = List.copyOf(infos);
    }

    public DiscoveryNode getNode() {
        return node;
    }

    public <T> T getInfo(Class<T> clazz) {
        for (Object info : infos) {
            if (clazz.isInstance(info)) {
                return clazz.cast(info);
            }
        }
        return null;
    }
}
