// Stand-in for the platform's meta types.
package kd.isc.iscb.util.connector.server;

public enum MetaType {
    ENTITY
}
