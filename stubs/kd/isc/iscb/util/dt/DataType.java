// Stand-in for the platform's data type: converts values on their way in and out.
package kd.isc.iscb.util.dt;

public interface DataType {

    /** To the type's inner value; null stays null. */
    Object narrow(Object outerValue);

    /** To the JDBC parameter. */
    Object forSave(Object innerValue);

    Object forJson(Object innerValue);
}
