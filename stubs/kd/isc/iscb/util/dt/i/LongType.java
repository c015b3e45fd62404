// Stand-in for the platform's long type.
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class LongType extends AbstractSimpleDataType {

    @Override
    public Object narrow(Object outerValue) {
        String s = D.s(outerValue);
        return outerValue instanceof Number ? (Object) ((Number) outerValue).longValue() : s == null ? null : Long.valueOf(s);
    }
}
