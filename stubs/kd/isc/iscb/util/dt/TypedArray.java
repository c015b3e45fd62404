// Stand-in for the platform's typed array: a list of the values of one element type.
package kd.isc.iscb.util.dt;

import java.util.ArrayList;

public class TypedArray extends ArrayList<Object> {

    public TypedArray(DataType elementType) {
    }
}
