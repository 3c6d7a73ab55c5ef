// Stand-in for the host server's class: a typed, range-checked setting read from Settings.
package io.skylite.core.settings;

import io.skylite.common.unit.TimeValue;

import java.util.function.Function;

public class Setting<T> {

    public enum Property {
        NodeScope, Dynamic
    }

    private final String key;
    private final String defaultValue;
    private final Function<String, T> parser;

    private Setting(String key, String defaultValue, Function<String, T> parser) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public String getKey() {
        return key;
    }

    public boolean exists(Settings settings) {
        return settings.get(key) != null;
    }

    public T get(Settings settings) {
        return parse(settings.get(key, defaultValue));
    }

    public T getDefault(Settings settings) {
        return parse(defaultValue);
    }

    private T parse(String value) {
        try {
            return parser.apply(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed to parse value [" + value + "] for setting [" + key + "]: " + e.getMessage(), e);
        }
    }

    public static Setting<Integer> intSetting(String key, int defaultValue, int minValue, Property... properties) {
        return intSetting(key, defaultValue, minValue, Integer.MAX_VALUE, properties);
    }

    public static Setting<Integer> intSetting(String key, int defaultValue, int minValue, int maxValue, Property... properties) {
        return new Setting<>(key, Integer.toString(defaultValue), s -> {
            int value = Integer.parseInt(s.trim());
            return checkRange(value, minValue, maxValue);
        });
    }

    public static Setting<Double> doubleSetting(String key, double defaultValue, double minValue, double maxValue,
                                                Property... properties) {
        return new Setting<>(key, Double.toString(defaultValue), s -> {
            double value = Double.parseDouble(s.trim());
            if (Double.isNaN(value)) {
                throw new IllegalArgumentException("not a number");
            }
            return checkRange(value, minValue, maxValue);
        });
    }

    public static Setting<String> simpleString(String key, String defaultValue, Property... properties) {
        return new Setting<>(key, defaultValue, s -> s);
    }

    public static Setting<Boolean> boolSetting(String key, boolean defaultValue, Property... properties) {
        return new Setting<>(key, Boolean.toString(defaultValue), s -> {
            if (!s.equals("true") && !s.equals("false")) {
                throw new IllegalArgumentException("must be true or false");
            }
            return Boolean.parseBoolean(s);
        });
    }

    public static Setting<TimeValue> positiveTimeSetting(String key, TimeValue defaultValue, Property... properties) {
        return new Setting<>(key, defaultValue.toString(), s -> {
            TimeValue value = TimeValue.parseTimeValue(s, key);
            if (value.millis() <= 0) {
                throw new IllegalArgumentException("must be positive");
            }
            return value;
        });
    }

    private static <N extends Comparable<N>> N checkRange(N value, N min, N max) {
        if (value.compareTo(min) < 0) {
            throw new IllegalArgumentException("must be >= " + min);
        }
        if (value.compareTo(max) > 0) {
            throw new IllegalArgumentException("must be <= " + max);
        }
        return value;
    }
}
