// Stand-in for the host server's class: flat string settings, read from nested JSON with dotted keys.
package io.skylite.core.settings;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

public final class Settings implements ToXContent {

    public static final Settings EMPTY = new Settings(Map.of());

    private final Map<String, String> values;

    private Settings(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new TreeMap<>(values));
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Settings readSettingsFromStream(StreamInput in) throws IOException {
        Builder builder = builder();
        int size = in.readVInt();
        for (int i = 0; i < size; i++) {
            builder.put(in.readString(), in.readString());
        }
        return builder.build();
    }

    public static void writeSettingsToStream(Settings settings, StreamOutput out) {
        out.writeVInt(settings.values.size());
        settings.values.forEach((key, value) -> {
            out.writeString(key);
            out.writeString(value);
        });
    }

    /** Reads the object the parser is on (or the next one); leaves the parser on its END_OBJECT. */
    public static Settings fromXContent(XContentParser parser) throws IOException {
        if (parser.currentToken() != XContentParser.Token.START_OBJECT
            && parser.nextToken() != XContentParser.Token.START_OBJECT) {
            throw new IllegalArgumentException("settings must be a JSON object");
        }
        Builder builder = builder();
        readObject(parser, "", builder);
        return builder.build();
    }

    private static void readObject(XContentParser parser, String prefix, Builder builder) throws IOException {
        while (parser.nextToken() == XContentParser.Token.FIELD_NAME) {
            String key = prefix + parser.currentName();
            XContentParser.Token token = parser.nextToken();
            if (token == XContentParser.Token.START_OBJECT) {
                readObject(parser, key + ".", builder);
            } else if (token == XContentParser.Token.START_ARRAY) {
                StringJoiner joined = new StringJoiner(",");
                while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                    joined.add(parser.text());
                }
                builder.put(key, joined.toString());
            } else if (token != XContentParser.Token.VALUE_NULL) {
                builder.put(key, parser.text());
            }
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.field(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Settings other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final Map<String, String> values = new TreeMap<>();

        public Builder put(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder put(Settings settings) {
            values.putAll(settings.values);
            return this;
        }

        public Settings build() {
            return new Settings(values);
        }
    }
}
