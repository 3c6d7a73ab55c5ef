// Stand-in for the host server's class: reads what StreamOutput wrote; named writeables through a registry.
package io.skylite.core.common.io.stream;

import io.skylite.common.unit.TimeValue;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public class StreamInput {

    private final byte[] bytes;
    private final NamedWriteableRegistry registry;
    private int pos;

    public StreamInput(byte[] bytes, NamedWriteableRegistry registry) {
        this.bytes = bytes;
        this.registry = registry;
    }

    public byte readByte() throws IOException {
        if (pos >= bytes.length) {
            throw new EOFException("read past the end of the stream");
        }
        return bytes[pos++];
    }

    public boolean readBoolean() throws IOException {
        byte b = readByte();
        if (b != 0 && b != 1) {
            throw new IOException("unexpected byte [" + b + "] for a boolean");
        }
        return b == 1;
    }

    public int readInt() throws IOException {
        int i = 0;
        for (int n = 0; n < 4; n++) {
            i = (i << 8) | (readByte() & 0xFF);
        }
        return i;
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public int readVInt() throws IOException {
        long l = readVLong();
        if (l > Integer.MAX_VALUE) {
            throw new IOException("vint out of range: " + l);
        }
        return (int) l;
    }

    public long readVLong() throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("invalid vlong");
    }

    public String readString() throws IOException {
        int length = readVInt();
        if (length > bytes.length - pos) {
            throw new EOFException("string of " + length + " bytes runs past the end of the stream");
        }
        String s = new String(bytes, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return s;
    }

    public String readOptionalString() throws IOException {
        return readBoolean() ? readString() : null;
    }

    public <E extends Enum<E>> E readEnum(Class<E> enumClass) throws IOException {
        int ordinal = readVInt();
        E[] values = enumClass.getEnumConstants();
        if (ordinal >= values.length) {
            throw new IOException("unknown " + enumClass.getSimpleName() + " ordinal [" + ordinal + "]");
        }
        return values[ordinal];
    }

    public TimeValue readTimeValue() throws IOException {
        return TimeValue.timeValueMillis(readVLong());
    }

    public <T> Set<T> readSet(Writeable.Reader<T> reader) throws IOException {
        int size = readVInt();
        Set<T> set = new LinkedHashSet<>();
        for (int i = 0; i < size; i++) {
            set.add(reader.read(this));
        }
        return set;
    }

    public <T extends Writeable> T readOptionalWriteable(Writeable.Reader<T> reader) throws IOException {
        return readBoolean() ? reader.read(this) : null;
    }

    public <C> C readNamedWriteable(Class<C> categoryClass) throws IOException {
        return readNamedWriteable(categoryClass, readString());
    }

    public <C> C readNamedWriteable(Class<C> categoryClass, String name) throws IOException {
        if (registry == null) {
            throw new IllegalStateException("this stream has no named writeable registry");
        }
        return registry.getReader(categoryClass, name).read(this);
    }
}
