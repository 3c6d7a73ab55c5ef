// Stand-in for the host server's class: a shard of an index, printed as [index][0].
package io.skylite.core.index.shard;

import io.skylite.core.index.Index;

import java.util.Objects;

public class ShardId {

    private final Index index;
    private final int id;

    public ShardId(Index index, int id) {
        this.index = Objects.requireNonNull(index);
        this.id = id;
    }

    public Index getIndex() {
        return index;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShardId other && other.index.equals(index) && other.id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, id);
    }

    @Override
    public String toString() {
        return "[" + index.getName() + "][" + id + "]";
    }
}
