// Stand-in for the host server's class: a duration, printed in its shortest whole unit.
package io.skylite.common.unit;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TimeValue {

    public static final TimeValue ZERO = new TimeValue(0);

    private final long millis;

    private TimeValue(long millis) {
        this.millis = millis;
    }

    public static TimeValue timeValueMillis(long millis) {
        return new TimeValue(millis);
    }

    public static TimeValue timeValueSeconds(long seconds) {
        return new TimeValue(TimeUnit.SECONDS.toMillis(seconds));
    }

    public static TimeValue timeValueMinutes(long minutes) {
        return new TimeValue(TimeUnit.MINUTES.toMillis(minutes));
    }

    public long millis() {
        return millis;
    }

    /** Parses {@code 500ms}, {@code 60s}, {@code 2m}, {@code 1h} or {@code 1d}. */
    public static TimeValue parseTimeValue(String value, String settingName) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        String[][] units = {{"ms", "1"}, {"s", "1000"}, {"m", "60000"}, {"h", "3600000"}, {"d", "86400000"}};
        for (String[] unit : units) {
            if (v.endsWith(unit[0]) && !(unit[0].equals("s") && v.endsWith("ms"))) {
                try {
                    long amount = Long.parseLong(v.substring(0, v.length() - unit[0].length()).trim());
                    return new TimeValue(amount * Long.parseLong(unit[1]));
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("failed to parse setting [" + settingName + "] with value [" + value
            + "] as a time value: unit is missing or unrecognized");
    }

    @Override
    public String toString() {
        long[] sizes = {86400000L, 3600000L, 60000L, 1000L};
        String[] names = {"d", "h", "m", "s"};
        for (int i = 0; i < sizes.length; i++) {
            if (millis != 0 && millis % sizes[i] == 0) {
                return millis / sizes[i] + names[i];
            }
        }
        return millis + "ms";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeValue other && other.millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
