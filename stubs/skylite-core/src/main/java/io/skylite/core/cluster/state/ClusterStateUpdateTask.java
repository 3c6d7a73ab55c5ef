// Stand-in for the host server's class: a change to the cluster state, run by the ClusterService.
package io.skylite.core.cluster.state;

public abstract class ClusterStateUpdateTask {

    public abstract ClusterState execute(ClusterState currentState) throws Exception;

    public abstract void onFailure(String source, Exception e);

    public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
    }
}
