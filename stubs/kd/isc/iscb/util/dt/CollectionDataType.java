// Stand-in for the platform's collection data type.
package kd.isc.iscb.util.dt;

public interface CollectionDataType extends DataType {
}
