// Stand-in for the host server's class: a node's OS stats.
package io.skylite.core.monitor.os;

import io.skylite.core.common.unit.ByteSizeValue;

public class OsStats {

    private final Mem mem;

    public OsStats(Mem mem) {
        this.mem = mem;
    }

    public Mem getMem() {
        return mem;
    }

    public static class Mem {
        private final ByteSizeValue total;

        public Mem(ByteSizeValue total) {
            this.total = total;
        }

        public ByteSizeValue getTotal() {
            return total;
        }
    }
}
