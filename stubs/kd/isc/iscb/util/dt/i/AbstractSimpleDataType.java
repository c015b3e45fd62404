// Stand-in for the platform's simple data type: the inner value is saved and shown as it is.
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

public abstract class AbstractSimpleDataType implements DataType {

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    @Override
    public Object forJson(Object innerValue) {
        return innerValue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
