// Stand-in for the platform's reader interface.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {

    /** The next object, or null after the last. */
    T read();

    @Override
    void close();
}
