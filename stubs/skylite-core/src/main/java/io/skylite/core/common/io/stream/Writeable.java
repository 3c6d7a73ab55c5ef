// Stand-in for the host server's interface: an object that writes itself to a stream.
package io.skylite.core.common.io.stream;

import java.io.IOException;

public interface Writeable {

    void writeTo(StreamOutput out) throws IOException;

    @FunctionalInterface
    interface Reader<V> {
        V read(StreamInput in) throws IOException;
    }

    @FunctionalInterface
    interface Writer<V> {
        void write(StreamOutput out, V value) throws IOException;
    }
}
