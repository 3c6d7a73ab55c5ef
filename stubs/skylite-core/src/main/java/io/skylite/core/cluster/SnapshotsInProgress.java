// Stand-in for the host server's class: the snapshots running now, kept in the cluster state as "snapshots".
package io.skylite.core.cluster;

import io.skylite.core.index.shard.ShardId;

import java.util.List;
import java.util.Map;

public class SnapshotsInProgress {

    public static final String TYPE = "snapshots";

    private final List<Entry> entries;

    public SnapshotsInProgress(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<Entry> entries() {
        return entries;
    }

    /** One snapshot and the state of each of its shards. */
    public static class Entry {
        private final Map<ShardId, ShardSnapshotStatus> shards;

        public Entry(Map<ShardId, ShardSnapshotStatus> shards) {
            this.shards = Map.copyOf(shards);
        }

        public Map<ShardId, ShardSnapshotStatus> shards() {
            return shards;
        }
    }

    public static class ShardSnapshotStatus {
        private final boolean active;

        public ShardSnapshotStatus(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }
}
