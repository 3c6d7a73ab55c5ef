// Stand-in for the host server's class: a node's heap and memory pools, with post-GC usage.
package io.skylite.core.monitor.jvm;

import io.skylite.core.common.unit.ByteSizeValue;

import java.util.Iterator;
import java.util.List;

public class JvmStats {

    private final Mem mem;

    public JvmStats(Mem mem) {
        this.mem = mem;
    }

    public Mem getMem() {
        return mem;
    }

    public static class Mem implements Iterable<MemoryPool> {
        private final ByteSizeValue heapMax;
        private final short heapUsedPercent;
        private final List<MemoryPool> pools;

        public Mem(ByteSizeValue heapMax, short heapUsedPercent, List<MemoryPool> pools) {
            this.heapMax = heapMax;
            this.heapUsedPercent = heapUsedPercent;
            this.pools = List.copyOf(pools);
        }

        public ByteSizeValue getHeapMax() {
            return heapMax;
        }

        public short getHeapUsedPercent() {
            return heapUsedPercent;
        }

        @Override
        public Iterator<MemoryPool> iterator() {
            return pools.iterator();
        }
    }

    public static class MemoryPool {
        private final String name;
        private final MemoryPoolGcStats lastGcStats;

        public MemoryPool(String name, MemoryPoolGcStats lastGcStats) {
            this.name = name;
            this.lastGcStats = lastGcStats;
        }

        public String getName() {
            return name;
        }

        public MemoryPoolGcStats getLastGcStats() {
            return lastGcStats;
        }
    }

    /** A pool's usage right after the last collection; a negative percent means none was read. */
    public static class MemoryPoolGcStats {
        private final short usagePercent;

        public MemoryPoolGcStats(short usagePercent) {
            this.usagePercent = usagePercent;
        }

        public short getUsagePercent() {
            return usagePercent;
        }
    }
}
