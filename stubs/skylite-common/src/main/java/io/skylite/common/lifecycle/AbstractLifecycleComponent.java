// Stand-in for the host server's class: a component the node starts, stops and closes.
package io.skylite.common.lifecycle;

public abstract class AbstractLifecycleComponent implements AutoCloseable {

    private volatile boolean started;

    public Lifecycle.State lifecycleState() {
        return started ? Lifecycle.State.STARTED : Lifecycle.State.STOPPED;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            doStart();
        }
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            doStop();
        }
    }

    @Override
    public synchronized void close() {
        stop();
        doClose();
    }

    protected abstract void doStart();

    protected abstract void doStop();

    protected abstract void doClose();
}
