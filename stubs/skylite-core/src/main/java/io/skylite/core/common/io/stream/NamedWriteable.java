// Stand-in for the host server's interface: a Writeable that a registry reader is found for by name.
package io.skylite.core.common.io.stream;

public interface NamedWriteable extends Writeable {

    String getWriteableName();
}
