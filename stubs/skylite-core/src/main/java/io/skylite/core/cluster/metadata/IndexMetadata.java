// Stand-in for the host server's class: an index's shard and replica counts and open/close state.
package io.skylite.core.cluster.metadata;

import io.skylite.core.index.Index;

public class IndexMetadata {

    public enum State {
        OPEN, CLOSE
    }

    private final Index index;
    private final int numberOfShards;
    private final int numberOfReplicas;
    private final State state;

    public IndexMetadata(Index index, int numberOfShards, int numberOfReplicas, State state) {
        this.index = index;
        this.numberOfShards = numberOfShards;
        this.numberOfReplicas = numberOfReplicas;
        this.state = state;
    }

    public Index getIndex() {
        return index;
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public State getState() {
        return state;
    }
}
