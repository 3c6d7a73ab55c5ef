// Stand-in for the host server's interface: a named change to a piece of cluster state.
package io.skylite.core.common;

import io.skylite.core.common.io.stream.NamedWriteable;

public interface NamedDiff<T> extends NamedWriteable {

    T apply(T part);
}
