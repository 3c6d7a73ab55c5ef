// Stand-in for the host server's class: reads JSON through Jackson's parser.
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XContentParser implements AutoCloseable {

    public enum Token {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, FIELD_NAME, VALUE_STRING, VALUE_NUMBER, VALUE_BOOLEAN, VALUE_NULL
    }

    private final JsonParser parser;

    public XContentParser(String json) throws IOException {
        this.parser = new JsonFactory().createParser(json);
    }

    public Token currentToken() {
        return convert(parser.currentToken());
    }

    /** A body that is not JSON fails as an IllegalArgumentException. */
    public Token nextToken() throws IOException {
        try {
            return convert(parser.nextToken());
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("failed to parse JSON: " + e.getOriginalMessage(), e);
        }
    }

    public String currentName() throws IOException {
        return parser.currentName();
    }

    public String text() throws IOException {
        return parser.getText();
    }

    public int intValue() throws IOException {
        long value = longValue();
        if (value != (int) value) {
            throw new IllegalArgumentException("[" + parser.currentName() + "] is out of range for an int: " + value);
        }
        return (int) value;
    }

    public long longValue() throws IOException {
        if (parser.currentToken() == JsonToken.VALUE_STRING) {
            return Long.parseLong(parser.getText().trim());
        }
        if (parser.currentToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new IllegalArgumentException("[" + parser.currentName() + "] must be a whole number, got [" + text() + "]");
        }
        return parser.getLongValue();
    }

    public boolean booleanValue() throws IOException {
        if (parser.currentToken() == JsonToken.VALUE_TRUE || parser.currentToken() == JsonToken.VALUE_FALSE) {
            return parser.getBooleanValue();
        }
        String text = text();
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("[" + parser.currentName() + "] must be true or false, got [" + text + "]");
    }

    public void skipChildren() throws IOException {
        parser.skipChildren();
    }

    /** Reads the current (or next) object whole into ordered maps and lists. */
    public Map<String, Object> map() throws IOException {
        Token token = currentToken() == null ? nextToken() : currentToken();
        if (token != Token.START_OBJECT) {
            throw new IllegalArgumentException("expected a JSON object but found [" + token + "]");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        while (nextToken() == Token.FIELD_NAME) {
            String name = currentName();
            nextToken();
            map.put(name, readValue());
        }
        return map;
    }

    private Object readValue() throws IOException {
        switch (currentToken()) {
            case START_OBJECT:
                return map();
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (nextToken() != Token.END_ARRAY) {
                    list.add(readValue());
                }
                return list;
            case VALUE_NUMBER:
                return parser.getNumberValue();
            case VALUE_BOOLEAN:
                return parser.getBooleanValue();
            case VALUE_NULL:
                return null;
            default:
                return text();
        }
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }

    private static Token convert(JsonToken token) {
        if (token == null) {
            return null;
        }
        switch (token) {
            case START_OBJECT: return Token.START_OBJECT;
            case END_OBJECT: return Token.END_OBJECT;
            case START_ARRAY: return Token.START_ARRAY;
            case END_ARRAY: return Token.END_ARRAY;
            case FIELD_NAME: return Token.FIELD_NAME;
            case VALUE_STRING: return Token.VALUE_STRING;
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT: return Token.VALUE_NUMBER;
            case VALUE_TRUE:
            case VALUE_FALSE: return Token.VALUE_BOOLEAN;
            default: return Token.VALUE_NULL;
        }
    }
}
