// Stand-in for the host server's class: indexing-pressure rejections per stage.
package io.skylite.core.index.pressure;

public class IndexingPressureStats {

    private final long coordinatingRejections;
    private final long primaryRejections;
    private final long replicaRejections;

    public IndexingPressureStats(long coordinatingRejections, long primaryRejections, long replicaRejections) {
        this.coordinatingRejections = coordinatingRejections;
        this.primaryRejections = primaryRejections;
        this.replicaRejections = replicaRejections;
    }

    public long getCoordinatingRejections() {
        return coordinatingRejections;
    }

    public long getPrimaryRejections() {
        return primaryRejections;
    }

    public long getReplicaRejections() {
        return replicaRejections;
    }
}
