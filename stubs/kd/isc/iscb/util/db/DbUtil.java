// Stand-in for the platform's JDBC helpers: real JDBC, value i bound with setObject(i+1, v, type)
// or setNull(i+1, type) for null, and with setObject(i+1, v) where no type is given.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class DbUtil {

    /** The reader closes its statement when closed. */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
        Pair<ResultSet, Statement> pair = executeQuery2(cn, sql, values, types, 0);
        final ResultSet rs = pair.getKey();
        final Statement statement = pair.getValue();
        try {
            ResultSetMetaData meta = rs.getMetaData();
            final List<String> labels = new ArrayList<String>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                labels.add(meta.getColumnLabel(i));
            }
            return new ObjectReader<DataRow>() {
                @Override
                public DataRow read() {
                    try {
                        if (!rs.next()) {
                            return null;
                        }
                        Object[] row = new Object[labels.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        return new DataRow(labels, row);
                    } catch (SQLException e) {
                        throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
                    }
                }

                @Override
                public void close() {
                    DbUtil.close(rs, statement);
                }
            };
        } catch (SQLException e) {
            close(rs, statement);
            throw new IscBizException(e);
        }
    }

    public static Pair<ResultSet, Statement> executeQuery2(Connection cn, String sql, List<Object> values, List<Integer> types, int timeoutSeconds) {
        PreparedStatement ps = null;
        try {
            ps = prepare(cn, sql, values, types);
            ps.setQueryTimeout(timeoutSeconds);
            return new Pair<ResultSet, Statement>(ps.executeQuery(), ps);
        } catch (SQLException e) {
            close(ps);
            throw new IscBizException(e);
        }
    }

    /** The number of rows the query returns. */
    public static long executeCount(Connection cn, String sql, List<Object> values, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
        try {
            long count = 0;
            while (reader.read() != null) {
                count++;
            }
            return count;
        } finally {
            close(reader);
        }
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
        PreparedStatement ps = null;
        try {
            ps = prepare(cn, sql, values, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IscBizException(e);
        } finally {
            close(ps);
        }
    }

    /** Runs the statement once per row. */
    public static void executeBatch(Connection cn, String sql, List<List<Object>> rows, List<Integer> types) {
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            for (List<Object> row : rows) {
                bind(ps, row, types);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IscBizException(e);
        } finally {
            close(ps);
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<Object> values, List<Integer> types) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        try {
            bind(ps, values, types);
            return ps;
        } catch (SQLException e) {
            close(ps);
            throw e;
        }
    }

    private static void bind(PreparedStatement ps, List<Object> values, List<Integer> types) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            if (i >= types.size()) {
                // no type given for this value: the driver picks one from the value
                ps.setObject(i + 1, values.get(i));
            } else if (values.get(i) == null) {
                ps.setNull(i + 1, types.get(i));
            } else {
                ps.setObject(i + 1, values.get(i), types.get(i));
            }
        }
    }

    /** Closes each non-null AutoCloseable, quietly. */
    public static void close(Object... objects) {
        for (Object o : objects) {
            if (o instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) o).close();
                } catch (Exception e) {
                    // quietly
                }
            }
        }
    }

    /** A rough size in bytes: two bytes for each character of the value's text. */
    public static long getObjectSize(Object value) {
        return 2L * String.valueOf(value instanceof DataRow ? ((DataRow) value).toMap() : value).length();
    }
}
