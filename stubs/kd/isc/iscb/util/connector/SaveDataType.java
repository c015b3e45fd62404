// Stand-in for the platform's kinds of write.
package kd.isc.iscb.util.connector;

public enum SaveDataType {
    INSERT, UPDATE, DELETE
}
