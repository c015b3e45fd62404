// Stand-in for the platform's table helper.
package kd.isc.iscb.util.db;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class Table {

    /** The connection's schema; the ClickHouse driver gives the database. */
    public static String getSchema(DatabaseMetaData meta) throws SQLException {
        return meta.getConnection().getSchema();
    }
}
