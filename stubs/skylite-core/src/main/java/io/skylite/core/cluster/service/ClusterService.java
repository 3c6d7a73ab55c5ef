// Stand-in for the host server's class: holds the cluster state and runs state updates one at a time.
package io.skylite.core.cluster.service;

import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.cluster.state.ClusterStateUpdateTask;
import io.skylite.core.settings.Settings;

import java.util.function.Consumer;

public class ClusterService {

    private final Settings settings;
    private final Consumer<ClusterState> stateApplied;
    private volatile ClusterState state;

    /** {@code stateApplied} sees each new state before its task hears that it was processed. */
    public ClusterService(Settings settings, ClusterState initialState, Consumer<ClusterState> stateApplied) {
        this.settings = settings;
        this.state = initialState;
        this.stateApplied = stateApplied;
    }

    public ClusterState state() {
        return state;
    }

    public DiscoveryNode localNode() {
        return state.nodes().getLocalNode();
    }

    public Settings getSettings() {
        return settings;
    }

    public synchronized void submitStateUpdateTask(String source, ClusterStateUpdateTask task) {
        ClusterState oldState = state;
        ClusterState newState;
        try {
            newState = task.execute(oldState);
            if (newState != oldState) {
                stateApplied.accept(newState);
            }
        } catch (Exception e) {
            task.onFailure(source, e);
            return;
        }
        state = newState;
        task.clusterStateProcessed(source, oldState, newState);
    }
}
