// Stand-in for the host server's class: the states a lifecycle component can be in.
package io.skylite.common.lifecycle;

public final class Lifecycle {

    private Lifecycle() {}

    public enum State {
        STARTED, STOPPED
    }
}
