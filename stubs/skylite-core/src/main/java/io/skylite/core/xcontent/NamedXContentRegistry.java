// Stand-in for the host server's class: parsers of named objects by category and name.
package io.skylite.core.xcontent;

import io.skylite.core.ParseField;

import java.io.IOException;
import java.util.List;

public class NamedXContentRegistry {

    @FunctionalInterface
    public interface ContextParser<T> {
        T parse(Object parser) throws IOException;
    }

    public static class Entry {
        public final Class<?> categoryClass;
        public final ParseField name;
        public final ContextParser<?> parser;

        public <T> Entry(Class<T> categoryClass, ParseField name, ContextParser<? extends T> parser) {
            this.categoryClass = categoryClass;
            this.name = name;
            this.parser = parser;
        }
    }

    private final List<Entry> entries;

    public NamedXContentRegistry(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    /** Parses with the entry registered for the category and name, or returns null when there is none. */
    public <T> T parseNamedObject(Class<T> categoryClass, String name, XContentParser parser) throws IOException {
        for (Entry entry : entries) {
            if (entry.categoryClass == categoryClass && entry.name.getPreferredName().equals(name)) {
                return categoryClass.cast(entry.parser.parse(parser));
            }
        }
        return null;
    }
}
