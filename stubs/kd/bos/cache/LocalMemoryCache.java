// Stand-in for the platform's process-local cache: a concurrent map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
