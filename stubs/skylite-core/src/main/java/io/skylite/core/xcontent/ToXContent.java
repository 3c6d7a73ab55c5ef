// Stand-in for the host server's interface: an object that writes itself as JSON.
package io.skylite.core.xcontent;

import java.io.IOException;

public interface ToXContent {

    interface Params {
    }

    Params EMPTY_PARAMS = new Params() {};

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;
}
