// Stand-in for the host server's class: writes values to an in-memory byte stream.
package io.skylite.core.common.io.stream;

import io.skylite.common.unit.TimeValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class StreamOutput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public byte[] bytes() {
        return bytes.toByteArray();
    }

    public void writeByte(byte b) {
        bytes.write(b);
    }

    public void writeBoolean(boolean b) {
        writeByte((byte) (b ? 1 : 0));
    }

    public void writeInt(int i) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte((byte) (i >>> shift));
        }
    }

    public void writeLong(long l) {
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    public void writeFloat(float f) {
        writeInt(Float.floatToIntBits(f));
    }

    public void writeVInt(int i) {
        if (i < 0) {
            throw new IllegalStateException("negative value [" + i + "] cannot be written as a vint");
        }
        writeVLong(i);
    }

    public void writeVLong(long l) {
        if (l < 0) {
            throw new IllegalStateException("negative value [" + l + "] cannot be written as a vlong");
        }
        while ((l & ~0x7FL) != 0) {
            writeByte((byte) ((l & 0x7F) | 0x80));
            l >>>= 7;
        }
        writeByte((byte) l);
    }

    public void writeString(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        writeVInt(utf8.length);
        bytes.writeBytes(utf8);
    }

    public void writeOptionalString(String s) {
        writeBoolean(s != null);
        if (s != null) {
            writeString(s);
        }
    }

    public void writeEnum(Enum<?> e) {
        writeVInt(e.ordinal());
    }

    public void writeTimeValue(TimeValue t) {
        writeVLong(t.millis());
    }

    public <T> void writeCollection(Collection<T> collection, Writeable.Writer<T> writer) throws IOException {
        writeVInt(collection.size());
        for (T value : collection) {
            writer.write(this, value);
        }
    }

    public void writeStringCollection(Collection<String> strings) throws IOException {
        writeCollection(strings, StreamOutput::writeString);
    }

    public void writeOptionalWriteable(Writeable w) throws IOException {
        writeBoolean(w != null);
        if (w != null) {
            w.writeTo(this);
        }
    }

    public void writeNamedWriteable(NamedWriteable w) throws IOException {
        writeString(w.getWriteableName());
        w.writeTo(this);
    }
}
