// Stand-in for the platform's expression evaluator: expressions are not rebuilt, a value is itself.
package kd.isc.iscb.platform.core.dc.e.v;

public class ExprEvaluator {

    public static Object calc(Object value, Object a, Object b, Object c) {
        return value;
    }
}
