/*
 * Tests the drain coordinator on fixed cluster states: the exclude-by-name setting it writes when
 * a drain starts or is cancelled, the phase and remaining work it reports for a node, and the
 * order it plans for moving a node's shards. All tests share one coordinator, the recording client
 * and a fixed shard-size table. The client never applies an update, so each call reads exclusions
 * only from the state it is handed.
 */
package io.obronor.autoscale.safety.drain;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static io.obronor.autoscale.Clusters.copy;
import static io.obronor.autoscale.Clusters.dataNodes;
import static io.obronor.autoscale.Clusters.started;
import static io.obronor.autoscale.Clusters.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Nodes n1..n3; the host's settings update is answered by a client that records what was asked. */
class DrainCoordinatorTests {

    private static final String EXCLUDE = "cluster.routing.allocation.exclude._name";
    private static final List<DiscoveryNode> NODES = dataNodes(3);

    private final List<Settings> updates = new ArrayList<>();
    private final Client client = new Client() {
        @Override
        @SuppressWarnings("unchecked")
        public <Q extends ActionRequest, R extends ActionResponse> void execute(ActionType<R> action, Q request, ActionListener<R> listener) {
            // Each request is cast to a settings update, so any other request type would fail
            // here; only its transient part is recorded, and every answer is acknowledged.
            updates.add(((ClusterUpdateSettingsRequest) request).transientSettings());
            listener.onResponse((R) new ClusterUpdateSettingsResponse(true));
        }
    };
    /**
     * Shard sizes in bytes: [a][0] primary 30, [a][1] replica 5, [b][0] primary 10, [b][1] replica
     * 20; no disk usage is given.
     */
    private final DrainCoordinator coordinator = new DrainCoordinator(client, () -> new ClusterInfo(Map.of(), Map.of(
        "[a][0][p]", 30L, "[a][1][r]", 5L, "[b][0][p]", 10L, "[b][1][r]", 20L)));

    /**
     * Swaps in transient settings that hold only the exclude list, so the coordinator sees exactly
     * the given names.
     */
    private static ClusterState excluding(ClusterState state, String names) {
        return ClusterState.builder(state).metadata(Metadata.builder(state.metadata())
            .transientSettings(Settings.builder().put(EXCLUDE, names).build())).build();
    }

    @Test
    void startAppendsTheNodeNameAndCancelRemovesOnlyThatName() {
        ClusterState empty = state(NODES, List.of());
        coordinator.startDrain(NODES.get(1), empty, ActionListener.wrap(id -> {}, e -> {}));
        // The state still lists only other, since the first update was never applied, so name-n2
        // is appended after a comma.
        coordinator.startDrain(NODES.get(1), excluding(empty, "other"), ActionListener.wrap(id -> {}, e -> {}));
        // Entries are trimmed, empty ones dropped, and both exact name-n2 entries removed, while
        // name-n22 stays.
        coordinator.cancelDrain(NODES.get(1), excluding(empty, "a, name-n2 ,,name-n22,name-n2"), ActionListener.wrap(b -> {}, e -> {}));
        assertEquals(List.of("name-n2", "other,name-n2", "a,name-n22"), updates.stream().map(s -> s.get(EXCLUDE)).toList());
    }

    @Test
    void progressPhaseFollowsTheShardsLeftOnTheNode() throws Exception {
        ClusterState relocating = state(NODES, List.of(copy("a", 0, false, "n2", ShardRouting.State.RELOCATING), started("a", 1, true, "n2")));
        DrainStatus status = coordinator.getProgress("d", "n2", relocating, System.currentTimeMillis());
        assertEquals(DrainPhase.RELOCATING, status.phase());
        assertEquals(2, status.shardsRemaining());
        XContentBuilder json = status.toXContent(new XContentBuilder(false), ToXContent.EMPTY_PARAMS);
        // 35 bytes is the 30 listed for [a][0] plus the 5 for [a][1], though those keys carry [p]
        // and [r] opposite to the copies on n2.
        assertTrue(json.toJson().contains("\"bytes_remaining\":\"35b\""), json.toJson());
        // A shard left on n2 with none moving gives EXCLUDING; none left gives DRAINED; an id that
        // names no node gives FAILED.
        assertEquals(DrainPhase.EXCLUDING, coordinator.getProgress("d", "n2", state(NODES, List.of(started("a", 1, true, "n2"))), 0).phase());
        assertEquals(DrainPhase.DRAINED, coordinator.getProgress("d", "n2", state(NODES, List.of(started("a", 1, true, "n3"))), 0).phase());
        assertEquals(DrainPhase.FAILED, coordinator.getProgress("d", "gone", relocating, 0).phase());
    }

    @Test
    void relocationPlanMovesReplicasFirstThenSmallerShardsFirst() {
        ClusterState state = state(NODES, List.of(started("a", 0, true, "n2"), started("a", 1, false, "n2"),
            started("b", 0, true, "n2"), started("b", 1, false, "n2"), started("c", 0, true, "n3")));
        RelocationPlan plan = coordinator.buildRelocationPlan(NODES.get(1), state);
        // Replicas first, then primaries, each smallest first: [a][1] 5, [b][1] 20, [b][0] 10,
        // [a][0] 30; [c][0] on n3 is not moved, and the total is 65 bytes.
        assertEquals(List.of("[a][1]", "[b][1]", "[b][0]", "[a][0]"), plan.moves().stream().map(m -> m.shardId().toString()).toList());
        assertEquals(4, plan.totalShards());
        assertEquals(65, plan.totalBytes().getBytes());
    }
}
