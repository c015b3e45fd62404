// Stand-in for the platform's index description: TABLE_NAME, INDEX_NAME, TYPE and COLUMNS.
package kd.isc.iscb.util.db;

import java.util.Map;

public class Index {
    private final Map<String, Object> info;

    public Index(Map<String, Object> info) {
        this.info = info;
    }

    public Object get(String key) {
        return info.get(key);
    }
}
