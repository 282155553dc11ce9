package kd.fi.pa.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * 集合构造: lists and maps written in one expression, as the settings of a chart are.
 */
public class CollectionBuildUtil {

    /**
     * The items are only read into a new list, which is why the varargs are safe.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arraylist(T... items) {
        // The result is copied into an ArrayList, so unlike Arrays.asList it can grow.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** An empty map to fill with kv. */
    public static KeyValueMap map() {
        return new KeyValueMap();
    }

    /** A map of one key. */
    public static KeyValueMap map(String key, Object value) {
        return map().kv(key, value);
    }

    /** A map that kv fills and returns, in the order of its keys. */
    public static class KeyValueMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        public KeyValueMap kv(String key, Object value) {
            // A repeated key replaces the value but keeps the key's first position in the order.
            put(key, value);
            return this;
        }
    }
}
