// Stand-in for the host server's class: an HTTP request's path and query parameters and its body.
package io.skylite.core.rest;

import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.Map;

public class RestRequest {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    private final Map<String, String> params;
    private final String content;

    public RestRequest(Method method, Map<String, String> params, String content) {
        this.params = Map.copyOf(params);
        this.content = content == null ? "" : content;
    }

    public String param(String key) {
        return params.get(key);
    }

    public int paramAsInt(String key, int defaultValue) {
        String value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse int parameter [" + key + "] with value [" + value + "]", e);
        }
    }

    public boolean hasContent() {
        return !content.isBlank();
    }

    public XContentParser contentParser() throws IOException {
        if (!hasContent()) {
            throw new IllegalArgumentException("request body is required");
        }
        return new XContentParser(content);
    }
}
