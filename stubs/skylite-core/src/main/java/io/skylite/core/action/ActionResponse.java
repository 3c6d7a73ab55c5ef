// Stand-in for the host server's class: the reply of an action.
package io.skylite.core.action;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

public abstract class ActionResponse implements Writeable {

    protected ActionResponse() {
    }

    protected ActionResponse(StreamInput in) throws IOException {
    }
}
