// Stand-in for the host server's class: a named value whose diffs carry the whole new value.
package io.skylite.core.common;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public abstract class AbstractNamedDiffable<T extends NamedWriteable> implements NamedWriteable {

    /** Reads a diff: a flag, then, if the value changed, the whole value through the stream's registry. */
    public static <T extends NamedWriteable> NamedDiff<T> readDiffFrom(Class<? extends T> tClass, String name, StreamInput in)
        throws IOException {
        T value = in.readBoolean() ? in.readNamedWriteable(tClass, name) : null;
        return new NamedDiff<>() {
            @Override
            public T apply(T part) {
                return value != null ? value : part;
            }

            @Override
            public String getWriteableName() {
                return name;
            }

            @Override
            public void writeTo(StreamOutput out) throws IOException {
                out.writeOptionalWriteable(value);
            }
        };
    }
}
