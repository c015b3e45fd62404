// Stand-in for the platform's script tool kit: a set of functions kept under their names.
package kd.isc.iscb.util.script.core;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractToolKit {
    private final Map<String, NativeFunction> functions = new HashMap<String, NativeFunction>();

    protected void register(NativeFunction function) {
        functions.put(function.name(), function);
    }

    public Map<String, NativeFunction> getFunctions() {
        return functions;
    }

    public abstract boolean isFor(Object object);
}
