// Stand-in for the host server's class: per-pool thread, queue and rejection counts.
package io.skylite.core.threadpool;

import java.util.Iterator;
import java.util.List;

public class ThreadPoolStats implements Iterable<ThreadPoolStats.Stats> {

    private final List<Stats> stats;

    public ThreadPoolStats(List<Stats> stats) {
        this.stats = List.copyOf(stats);
    }

    @Override
    public Iterator<Stats> iterator() {
        return stats.iterator();
    }

    public static class Stats {
        private final String name;
        private final int threads;
        private final int queue;
        private final int active;
        private final long rejected;

        public Stats(String name, int threads, int queue, int active, long rejected) {
            this.name = name;
            this.threads = threads;
            this.queue = queue;
            this.active = active;
            this.rejected = rejected;
        }

        public String getName() {
            return name;
        }

        public int getThreads() {
            return threads;
        }

        public int getQueue() {
            return queue;
        }

        public int getActive() {
            return active;
        }

        public long getRejected() {
            return rejected;
        }
    }
}
