// Stand-in for the platform's connection wrapper.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class ConnectionWrapper {
    private final DynamicObject config;

    protected ConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        this.config = config;
    }

    public DynamicObject getConfig() {
        return config;
    }

    public abstract Connection getConnection();

    public abstract void close();

    /** The platform's throttle: nothing to do here. */
    protected void ensureFluidControl() {
    }
}
