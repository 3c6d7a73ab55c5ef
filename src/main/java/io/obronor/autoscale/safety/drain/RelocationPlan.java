/*
 * Describes the planned shard moves off one source node for one drain, with totals and an
 * estimated duration. toXContent renders it with each ShardMove nested in a moves array. It has no
 * stream form, only XContent.
 */
package io.obronor.autoscale.safety.drain;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.index.shard.ShardId;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Plan for relocating shards off a node.
 */
public class RelocationPlan implements ToXContentObject {
    private final String drainId;
    private final DiscoveryNode sourceNode;

    /**
     * The totals are supplied by the caller, not computed from moves, so totalShards and
     * totalBytes need not agree with this list.
     */
    private final List<ShardMove> moves;
    private final TimeValue estimatedDuration;
    private final int totalShards;
    private final ByteSizeValue totalBytes;

    public RelocationPlan(
            String drainId,
            DiscoveryNode sourceNode,
            List<ShardMove> moves,
            TimeValue estimatedDuration,
            int totalShards,
            ByteSizeValue totalBytes) {
        this.drainId = Objects.requireNonNull(drainId);
        this.sourceNode = Objects.requireNonNull(sourceNode);
        // List.copyOf gives an immutable copy and rejects null elements, so later changes to the
        // caller's list do not reach the plan.
        this.moves = List.copyOf(Objects.requireNonNull(moves));
        this.estimatedDuration = Objects.requireNonNull(estimatedDuration);
        this.totalShards = totalShards;
        this.totalBytes = Objects.requireNonNull(totalBytes);
    }

    public String drainId() {
        return drainId;
    }

    public DiscoveryNode sourceNode() {
        return sourceNode;
    }

    public List<ShardMove> moves() {
        return moves;
    }

    public TimeValue estimatedDuration() {
        return estimatedDuration;
    }

    public int totalShards() {
        return totalShards;
    }

    public ByteSizeValue totalBytes() {
        return totalBytes;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("drain_id", drainId);
        // The source node is written by its id only.
        builder.field("source_node", sourceNode.getId());
        builder.field("total_shards", totalShards);
        builder.field("total_bytes", totalBytes.toString());
        builder.field("estimated_duration", estimatedDuration.toString());
        builder.startArray("moves");
        // Moves are written in list order, each as its own object.
        for (ShardMove move : moves) {
            move.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * A single shard move.
     */
    public static class ShardMove implements ToXContentObject {
        private final ShardId shardId;
        /**
         * Only stored and written out; nothing here checks it against the shard's actual role.
         */
        private final boolean isPrimary;
        private final DiscoveryNode targetNode;
        private final ByteSizeValue shardSize;

        public ShardMove(
                ShardId shardId,
                boolean isPrimary,
                DiscoveryNode targetNode,
                ByteSizeValue shardSize) {
            this.shardId = Objects.requireNonNull(shardId);
            this.isPrimary = isPrimary;
            this.targetNode = Objects.requireNonNull(targetNode);
            this.shardSize = Objects.requireNonNull(shardSize);
        }

        public ShardId shardId() {
            return shardId;
        }

        public boolean isPrimary() {
            return isPrimary;
        }

        public DiscoveryNode targetNode() {
            return targetNode;
        }

        public ByteSizeValue shardSize() {
            return shardSize;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            // The shard is written through ShardId.toString and the target node by its id only.
            builder.field("shard", shardId.toString());
            builder.field("primary", isPrimary);
            builder.field("target_node", targetNode.getId());
            builder.field("shard_size", shardSize.toString());
            builder.endObject();
            return builder;
        }
    }
}
