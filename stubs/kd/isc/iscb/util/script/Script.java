// Stand-in for the platform's script engine, which is not rebuilt: it keeps the registered
// functions and runs one by name, as a script line such as insert(cn, 't', row) would.
package kd.isc.iscb.util.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.SimpleScriptContext;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Script {
    private static final Map<String, NativeFunction> FUNCTIONS = new ConcurrentHashMap<String, NativeFunction>();

    public static void register(AbstractToolKit kit) {
        FUNCTIONS.putAll(kit.getFunctions());
    }

    public static Object parseJson(String json) {
        return JSON.parse(json);
    }

    public static Object call(String function, Object... args) {
        NativeFunction f = FUNCTIONS.get(function);
        if (f == null) {
            throw new IscBizException("No script function " + function);
        }
        return f.call(new SimpleScriptContext(), args);
    }
}
