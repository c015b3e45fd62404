// Stand-in for the platform's integer type.
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class IntegerType extends AbstractSimpleDataType {

    @Override
    public Object narrow(Object outerValue) {
        String s = D.s(outerValue);
        return outerValue instanceof Number ? (Object) ((Number) outerValue).intValue() : s == null ? null : Integer.valueOf(s);
    }
}
