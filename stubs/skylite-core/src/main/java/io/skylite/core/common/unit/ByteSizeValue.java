// Stand-in for the host server's class: a number of bytes, printed in its largest unit (1.5gb, 0b).
package io.skylite.core.common.unit;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class ByteSizeValue implements Writeable {

    public static final ByteSizeValue ZERO = new ByteSizeValue(0);

    private static final String[] UNITS = {"b", "kb", "mb", "gb", "tb", "pb"};

    private final long bytes;

    public ByteSizeValue(long bytes) {
        this.bytes = bytes;
    }

    public ByteSizeValue(StreamInput in) throws IOException {
        this.bytes = in.readVLong();
    }

    @Override
    public void writeTo(StreamOutput out) {
        out.writeVLong(bytes);
    }

    public long getBytes() {
        return bytes;
    }

    /** Parses a plain byte count or a number with a unit, such as {@code 100gb} or {@code 1.5tb}. */
    public static ByteSizeValue parseBytesSizeValue(String value, String name) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        try {
            for (int i = UNITS.length - 1; i >= 0; i--) {
                if (v.endsWith(UNITS[i])) {
                    BigDecimal amount = new BigDecimal(v.substring(0, v.length() - UNITS[i].length()).trim());
                    return new ByteSizeValue(amount.multiply(BigDecimal.valueOf(1L << (10 * i))).setScale(0, RoundingMode.HALF_UP).longValueExact());
                }
            }
            return new ByteSizeValue(Long.parseLong(v));
        } catch (NumberFormatException | ArithmeticException e) {
            throw new IllegalArgumentException("failed to parse [" + name + "] with value [" + value + "] as a size in bytes", e);
        }
    }

    @Override
    public String toString() {
        int unit = 0;
        double value = bytes;
        while (unit < UNITS.length - 1 && Math.abs(value) >= 1024) {
            value /= 1024;
            unit++;
        }
        String number = BigDecimal.valueOf(Math.round(value * 10) / 10.0).stripTrailingZeros().toPlainString();
        return number + UNITS[unit];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteSizeValue other && other.bytes == bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }
}
