// Stand-in for the platform's JDBC connection wrapper: every call goes to the given connection,
// and closing the wrapper closes it (which gives a pooled connection back to its pool).
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

import kd.bos.dataentity.entity.DynamicObject;

public class JdbcConnectionWrapper extends DelegatingConnection<Connection> {

    public JdbcConnectionWrapper(Connection cn, Object owner, DynamicObject cfg) {
        super(cn);
    }
}
