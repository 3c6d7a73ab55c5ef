// Stand-in for the host server's class: the cluster's global blocks.
package io.skylite.core.cluster.block;

import java.util.EnumSet;
import java.util.Set;

public class ClusterBlocks {

    public static final ClusterBlocks EMPTY = new ClusterBlocks(Set.of());

    private final Set<ClusterBlockLevel> globalLevels;

    public ClusterBlocks(Set<ClusterBlockLevel> globalLevels) {
        this.globalLevels = globalLevels.isEmpty() ? Set.of() : EnumSet.copyOf(globalLevels);
    }

    public ClusterBlockException globalBlockedException(ClusterBlockLevel level) {
        return globalLevels.contains(level)
            ? new ClusterBlockException("blocked by: [FORBIDDEN/global " + level.name().toLowerCase(java.util.Locale.ROOT) + " block];")
            : null;
    }
}
