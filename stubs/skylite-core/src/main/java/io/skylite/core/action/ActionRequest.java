// Stand-in for the host server's class: a request to an action; validate() returns null when it is valid.
package io.skylite.core.action;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

public abstract class ActionRequest implements Writeable {

    protected ActionRequest() {
    }

    protected ActionRequest(StreamInput in) throws IOException {
    }

    public abstract ActionRequestValidationException validate();

    @Override
    public void writeTo(StreamOutput out) throws IOException {
    }
}
