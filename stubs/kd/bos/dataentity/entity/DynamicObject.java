// Stand-in for the platform's DynamicObject: a data-source config held in a map.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class DynamicObject {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        return D.i(values.get(name));
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
