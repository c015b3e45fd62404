// Stand-in for the platform's result row.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataRow {
    private final List<String> labels;
    private final Object[] values;

    public DataRow(List<String> labels, Object[] values) {
        this.labels = labels;
        this.values = values;
    }

    public Object get(String label) {
        int index = labels.indexOf(label);
        return index < 0 ? null : values[index];
    }

    /** 0-based. */
    public Object getValue(int index) {
        return values[index];
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < values.length; i++) {
            map.put(labels.get(i), values[i]);
        }
        return map;
    }
}
