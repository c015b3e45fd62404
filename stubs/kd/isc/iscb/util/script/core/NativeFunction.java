// Stand-in for the platform's script function.
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction {

    Object call(ScriptContext ctx, Object[] args);

    String name();
}
