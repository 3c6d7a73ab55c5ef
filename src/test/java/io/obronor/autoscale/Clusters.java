/*
 * Builds small in-memory cluster states for rule tests. The helpers create data nodes with
 * predictable ids, shard copies in a chosen state, a state whose metadata gets an open index for
 * each copy named, and a disk-usage snapshot keyed by node id. The builder variant lets a test add
 * more to the state before building it.
 */
package io.obronor.autoscale;

import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.DiskUsage;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.routing.RoutingTable;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.UnassignedInfo;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.Index;
import io.skylite.core.index.shard.ShardId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Small cluster states for the rules' tests: nodes n1..nN with the data role, and shard copies on them. */
public final class Clusters {

    private Clusters() {}

    public static DiscoveryNode dataNode(String id) {
        // The name is the id prefixed with "name-", so dataNode("n2") is named "name-n2"; the node
        // carries only the data role.
        return new DiscoveryNode(id, "name-" + id, Set.of(NodeRole.DATA_ROLE));
    }

    public static List<DiscoveryNode> dataNodes(int count) {
        List<DiscoveryNode> nodes = new ArrayList<>();
        // Ids start at 1: dataNodes(3) yields n1, n2 and n3, and a count of zero or less gives an
        // empty list.
        for (int i = 1; i <= count; i++) {
            nodes.add(dataNode("n" + i));
        }
        return nodes;
    }

    public static Index index(String name) {
        // The uuid is derived from the name, so two calls with the same name give equal name and
        // uuid.
        return new Index(name, name + "-uuid");
    }

    public static ShardRouting copy(String index, int shard, boolean primary, String nodeId, ShardRouting.State state) {
        // Only an UNASSIGNED copy gets unassigned info, always with the DECIDERS_NO status; every
        // other state passes null.
        return new ShardRouting(new ShardId(index(index), shard), primary, nodeId, state,
            state == ShardRouting.State.UNASSIGNED ? new UnassignedInfo(UnassignedInfo.AllocationStatus.DECIDERS_NO) : null);
    }

    public static ShardRouting started(String index, int shard, boolean primary, String nodeId) {
        return copy(index, shard, primary, nodeId, ShardRouting.State.STARTED);
    }

    /** A state with the given nodes (n1 the elected cluster manager), one-shard indices for the copies named, and those copies. */
    public static ClusterState state(List<DiscoveryNode> nodes, List<ShardRouting> shards) {
        return builder(nodes, shards).build();
    }

    public static ClusterState.Builder builder(List<DiscoveryNode> nodes, List<ShardRouting> shards) {
        Metadata.Builder metadata = Metadata.builder();
        for (ShardRouting shard : shards) {
            // Puts one index metadata entry per copy, so an index with both a primary and a
            // replica listed is put twice with the same values.
            metadata.put(new IndexMetadata(shard.shardId().getIndex(), 1, 1, IndexMetadata.State.OPEN));
        }
        // The first node's id fills both id arguments; an empty node list makes get(0) throw
        // IndexOutOfBoundsException.
        return ClusterState.builder()
            .nodes(new DiscoveryNodes(nodes, nodes.get(0).getId(), nodes.get(0).getId()))
            .metadata(metadata)
            .routingTable(new RoutingTable(shards));
    }

    public static ClusterInfo disks(Map<String, long[]> totalAndUsed) {
        Map<String, DiskUsage> usages = new java.util.HashMap<>();
        // Each array is read as total then used, so {100, 40} means 100 total and 40 used; an
        // array shorter than two throws ArrayIndexOutOfBoundsException. The second map passed
        // below stays empty.
        totalAndUsed.forEach((id, tu) -> usages.put(id, new DiskUsage(tu[0], tu[1])));
        return new ClusterInfo(usages, Map.of());
    }
}
