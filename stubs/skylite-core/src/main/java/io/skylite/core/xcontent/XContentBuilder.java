// Stand-in for the host server's class: writes JSON through Jackson's generator.
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class XContentBuilder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final JsonGenerator generator;

    public XContentBuilder(boolean pretty) {
        try {
            generator = new JsonFactory().createGenerator(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (pretty) {
            generator.useDefaultPrettyPrinter();
        }
    }

    public XContentBuilder startObject() throws IOException {
        generator.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(String name) throws IOException {
        return field(name).startObject();
    }

    public XContentBuilder endObject() throws IOException {
        generator.writeEndObject();
        return this;
    }

    public XContentBuilder startArray(String name) throws IOException {
        field(name);
        generator.writeStartArray();
        return this;
    }

    public XContentBuilder endArray() throws IOException {
        generator.writeEndArray();
        return this;
    }

    public XContentBuilder field(String name) throws IOException {
        generator.writeFieldName(name);
        return this;
    }

    public XContentBuilder field(String name, String value) throws IOException {
        field(name);
        if (value == null) {
            generator.writeNull();
        } else {
            generator.writeString(value);
        }
        return this;
    }

    public XContentBuilder field(String name, long value) throws IOException {
        generator.writeNumberField(name, value);
        return this;
    }

    public XContentBuilder field(String name, double value) throws IOException {
        generator.writeNumberField(name, value);
        return this;
    }

    public XContentBuilder field(String name, float value) throws IOException {
        generator.writeNumberField(name, value);
        return this;
    }

    public XContentBuilder field(String name, boolean value) throws IOException {
        generator.writeBooleanField(name, value);
        return this;
    }

    public XContentBuilder array(String name, String... values) throws IOException {
        startArray(name);
        for (String value : values) {
            generator.writeString(value);
        }
        return endArray();
    }

    /** The JSON written so far. */
    public String toJson() {
        try {
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
