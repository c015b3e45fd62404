// Stand-in for the platform's binary type.
package kd.isc.iscb.util.dt.i;

import java.nio.charset.StandardCharsets;

public class BinaryType extends AbstractSimpleDataType {
    /** The length is not checked here. */
    public BinaryType(int length) {
    }

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null || outerValue instanceof byte[]) {
            return outerValue;
        }
        return outerValue.toString().getBytes(StandardCharsets.UTF_8);
    }
}
