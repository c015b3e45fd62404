// Stand-in for the platform's decimal type.
package kd.isc.iscb.util.dt.i;

import java.math.BigDecimal;

import kd.isc.iscb.util.dt.D;

public class DecimalType extends AbstractSimpleDataType {
    /** Precision and scale are not checked here. */
    public DecimalType(int precision, int scale) {
    }

    @Override
    public Object narrow(Object outerValue) {
        String s = D.s(outerValue);
        return outerValue instanceof BigDecimal ? outerValue : s == null ? null : new BigDecimal(s);
    }
}
