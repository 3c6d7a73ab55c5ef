// Stand-in for the host server's interface: scheduled work.
package io.skylite.core.threadpool;

public interface Scheduler {

    interface Cancellable {
        boolean cancel();
    }
}
