// Stand-in for the host server's class: names an action and how its response is read.
package io.skylite.core.action;

import io.skylite.core.common.io.stream.Writeable;

public class ActionType<Response extends ActionResponse> {

    private final String name;
    private final Writeable.Reader<Response> responseReader;

    public ActionType(String name, Writeable.Reader<Response> responseReader) {
        this.name = name;
        this.responseReader = responseReader;
    }

    public String name() {
        return name;
    }

    public Writeable.Reader<Response> getResponseReader() {
        return responseReader;
    }
}
