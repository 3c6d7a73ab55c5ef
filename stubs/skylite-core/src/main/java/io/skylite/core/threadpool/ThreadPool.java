// Stand-in for the host server's class: runs scheduled work on one background thread.
package io.skylite.core.threadpool;

import io.skylite.common.unit.TimeValue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public Scheduler.Cancellable scheduleWithFixedDelay(Runnable command, TimeValue interval, String executor) {
        ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(command, 0, interval.millis(), TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public void shutdown() {
        scheduler.shutdownNow();
    }
}
