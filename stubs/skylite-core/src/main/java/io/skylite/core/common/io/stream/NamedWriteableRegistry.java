// Stand-in for the host server's class: readers of named writeables by category and name.
package io.skylite.core.common.io.stream;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamedWriteableRegistry {

    public static class Entry {
        public final Class<?> categoryClass;
        public final String name;
        public final Writeable.Reader<?> reader;

        public <T> Entry(Class<T> categoryClass, String name, Writeable.Reader<? extends T> reader) {
            this.categoryClass = categoryClass;
            this.name = name;
            this.reader = reader;
        }
    }

    private final Map<Class<?>, Map<String, Writeable.Reader<?>>> registry = new HashMap<>();

    public NamedWriteableRegistry(List<Entry> entries) {
        for (Entry entry : entries) {
            Map<String, Writeable.Reader<?>> readers = registry.computeIfAbsent(entry.categoryClass, c -> new HashMap<>());
            if (readers.put(entry.name, entry.reader) != null) {
                throw new IllegalArgumentException("named writeable [" + entry.categoryClass.getName() + "][" + entry.name
                    + "] is already registered");
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Writeable.Reader<? extends T> getReader(Class<T> categoryClass, String name) {
        Map<String, Writeable.Reader<?>> readers = registry.get(categoryClass);
        Writeable.Reader<?> reader = readers == null ? null : readers.get(name);
        if (reader == null) {
            throw new IllegalArgumentException("unknown named writeable [" + categoryClass.getName() + "][" + name + "]");
        }
        return (Writeable.Reader<? extends T>) reader;
    }
}
