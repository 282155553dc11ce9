// Stand-in for the platform's distributed cache: a map in the process; values do not expire.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    /** The value of the key; null when none is kept. */
    public String get(String key) {
        return (String) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Forgets every value. */
    public void clear() {
        values.clear();
    }
}
