// Stand-in for the host server's class: one copy of a shard and where it is.
package io.skylite.core.cluster.routing;

import io.skylite.core.index.shard.ShardId;

public class ShardRouting {

    public enum State {
        UNASSIGNED, INITIALIZING, STARTED, RELOCATING
    }

    private final ShardId shardId;
    private final boolean primary;
    private final String currentNodeId;
    private final State state;
    private final UnassignedInfo unassignedInfo;

    public ShardRouting(ShardId shardId, boolean primary, String currentNodeId, State state, UnassignedInfo unassignedInfo) {
        this.shardId = shardId;
        this.primary = primary;
        this.currentNodeId = currentNodeId;
        this.state = state;
        this.unassignedInfo = unassignedInfo;
    }

    public ShardId shardId() {
        return shardId;
    }

    public String getIndexName() {
        return shardId.getIndex().getName();
    }

    public int getId() {
        return shardId.getId();
    }

    public boolean primary() {
        return primary;
    }

    public String currentNodeId() {
        return currentNodeId;
    }

    public boolean unassigned() {
        return state == State.UNASSIGNED;
    }

    public boolean initializing() {
        return state == State.INITIALIZING;
    }

    public boolean relocating() {
        return state == State.RELOCATING;
    }

    public boolean active() {
        return state == State.STARTED || state == State.RELOCATING;
    }

    public UnassignedInfo unassignedInfo() {
        return unassignedInfo;
    }
}
