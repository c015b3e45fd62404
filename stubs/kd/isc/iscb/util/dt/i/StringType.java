// Stand-in for the platform's string type.
package kd.isc.iscb.util.dt.i;

public class StringType extends AbstractSimpleDataType {
    /** Length and unicode are not checked here. */
    public StringType(int length, boolean unicode) {
    }

    @Override
    public Object narrow(Object outerValue) {
        return outerValue == null ? null : outerValue.toString();
    }
}
