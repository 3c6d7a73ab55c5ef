// Stand-in for the host server's class: the cluster's nodes, the elected cluster manager and the local node.
package io.skylite.core.cluster.node;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryNodes implements Iterable<DiscoveryNode> {

    private final Map<String, DiscoveryNode> nodes = new LinkedHashMap<>();
    private final String clusterManagerNodeId;
    private final String localNodeId;

    public DiscoveryNodes(List<DiscoveryNode> nodes, String clusterManagerNodeId, String localNodeId) {
        for (DiscoveryNode node : nodes) {
            this.nodes.put(node.getId(), node);
        }
        this.clusterManagerNodeId = clusterManagerNodeId;
        this.localNodeId = localNodeId;
    }

    public DiscoveryNode get(String nodeId) {
        return nodes.get(nodeId);
    }

    public String getClusterManagerNodeId() {
        return clusterManagerNodeId;
    }

    public DiscoveryNode getLocalNode() {
        return nodes.get(localNodeId);
    }

    public int getSize() {
        return nodes.size();
    }

    /** The nodes with a role that can hold data, keyed by id. */
    public Map<String, DiscoveryNode> getDataNodes() {
        Map<String, DiscoveryNode> dataNodes = new LinkedHashMap<>();
        nodes.forEach((id, node) -> {
            if (node.canContainData()) {
                dataNodes.put(id, node);
            }
        });
        return Collections.unmodifiableMap(dataNodes);
    }

    @Override
    public Iterator<DiscoveryNode> iterator() {
        return Collections.unmodifiableCollection(nodes.values()).iterator();
    }
}
