// Stand-in for the host server's class: a node's disk, total and used bytes.
package io.skylite.core.cluster;

public class DiskUsage {

    private final long totalBytes;
    private final long usedBytes;

    public DiskUsage(long totalBytes, long usedBytes) {
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUsedBytes() {
        return usedBytes;
    }
}
