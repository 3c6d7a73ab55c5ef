// Stand-in for the host server's class: the node-wide count of heavy work in flight, fed by the node.
package io.skylite.core.autoscale;

import java.util.concurrent.atomic.AtomicInteger;

public final class HeavyWorkTracker {

    private static final HeavyWorkTracker INSTANCE = new HeavyWorkTracker();

    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile long lastFinishedMillis;

    private HeavyWorkTracker() {}

    public static HeavyWorkTracker get() {
        return INSTANCE;
    }

    public void started() {
        inFlight.incrementAndGet();
    }

    public void finished() {
        inFlight.decrementAndGet();
        lastFinishedMillis = System.currentTimeMillis();
    }

    public int inFlight() {
        return inFlight.get();
    }

    public long lastFinishedMillis() {
        return lastFinishedMillis;
    }
}
