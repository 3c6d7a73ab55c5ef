// Stand-in for the host server's class: names an action and how its response is read.
package io.skylite.core.action;

import io.skylite.core.common.io.stream.Writeable;

public class ActionType<Response extends ActionResponse> {

    private final String name;

    public ActionType(String name, Writeable.Reader<Response> responseReader) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
