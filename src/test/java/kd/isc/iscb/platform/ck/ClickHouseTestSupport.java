/*
 * Gives the ClickHouse tests a shared database and a fresh wrapper for each test. When the class
 * is first loaded, a wrapper on the server's "default" database drops and recreates the test
 * database. After that, each test opens its own wrapper on that database before it runs and closes
 * it afterwards. Helpers create tables with unique names and insert rows. Other helpers read
 * results back as '|'-joined strings, after waiting out pending mutations so that updates and
 * deletes are visible. The remaining helpers build rows, judge-field maps and response type lists
 * in the shapes the factory's jobs take and return.
 */
package kd.isc.iscb.platform.ck;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseWrapper;
import kd.isc.iscb.platform.ck.core.connector.ClickHouseConnectionFactory;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * Opens a wrapper through the factory, as the platform does, on a database of the tests' own at the
 * server named by the clickhouse.host and clickhouse.port settings.
 */
public abstract class ClickHouseTestSupport {
    /**
     * Every test table lives here; the static block drops and recreates it once per class loader,
     * so tables left by an earlier run are gone.
     */
    protected static final String DATABASE = "connector_test";
    protected static final ClickHouseConnectionFactory FACTORY = new ClickHouseConnectionFactory();
    /**
     * Shared by all subclasses, so names t1, t2, ... never repeat within a run even though tables
     * are never dropped between tests.
     */
    private static final AtomicInteger TABLES = new AtomicInteger();

    static {
        // The test database may not exist yet, so this setup connection goes to "default".
        ClickHouseWrapper cn = open(config("default", "{\"compress\":\"false\"}"));
        try {
            execute(cn, "DROP DATABASE IF EXISTS " + DATABASE);
            execute(cn, "CREATE DATABASE " + DATABASE);
        } finally {
            cn.close();
        }
    }

    /**
     * Opened before and closed after each test; the helpers below that are not static all go
     * through it.
     */
    protected ClickHouseWrapper cn;

    @BeforeEach
    void openWrapper() {
        cn = open(config(DATABASE, "{\"compress\":\"false\"}"));
    }

    @AfterEach
    void closeWrapper() {
        cn.close();
    }

    protected static DynamicObject config(String database, String attr9) {
        DynamicObject cfg = new DynamicObject();
        cfg.set("id", 1);
        cfg.set("name", "test source");
        cfg.set("number", "ck_test");
        cfg.set("server_ip", System.getProperty("clickhouse.host", "127.0.0.1"));
        cfg.set("server_port", System.getProperty("clickhouse.port", "8123"));
        cfg.set("sql_database", database);
        cfg.set("user", "default");
        cfg.set("password", "");
        cfg.set("attr9", attr9);
        return cfg;
    }

    protected static ClickHouseWrapper open(DynamicObject cfg) {
        return (ClickHouseWrapper) FACTORY.create(cfg);
    }

    /**
     * Wraps SQLException in an unchecked exception so this works in the static block and inside
     * lambdas.
     */
    protected static void execute(ClickHouseWrapper cn, String sql) {
        try (Statement st = cn.getConnection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a table of a new name. */
    protected String table(String columns, String engine) {
        // The incremented counter gives the name, so the third table made in a run is t3.
        String name = "t" + TABLES.incrementAndGet();
        execute(cn, "CREATE TABLE " + name + " (" + columns + ") ENGINE = " + engine);
        return name;
    }

    /** The usual table: id Int32 key, name String, score Nullable(Float64), with the given rows. */
    protected String people(String values) {
        String name = table("id Int32, name String, score Nullable(Float64)", "MergeTree ORDER BY id");
        // With null the table stays empty; otherwise values must be a VALUES list such as "(1,
        // 'a', 0.5), (2, 'b', NULL)".
        if (values != null) {
            execute(cn, "INSERT INTO " + name + " VALUES " + values);
        }
        return name;
    }

    /** Each row's values joined by '|', read by plain JDBC once every mutation is done. */
    protected List<String> rows(String sql) {
        // Waiting first matters because rows changed by update or delete jobs could otherwise
        // still show old values.
        awaitMutations();
        List<String> rows = new ArrayList<>();
        try (Statement st = cn.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // getObject's text is used, so SQL NULL prints as "null"; the row (2, 'Bobby',
                    // NULL) becomes "2|Bobby|null".
                    sb.append(i > 1 ? "|" : "").append(rs.getObject(i));
                }
                rows.add(sb.toString());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** ALTER TABLE UPDATE/DELETE finish a moment after the call: wait until none is pending. */
    private void awaitMutations() {
        // Polls every 50 ms for up to 30 seconds, then fails instead of letting a test hang.
        long end = System.currentTimeMillis() + 30_000;
        // Counts only unfinished mutations in the test database, so other databases on the server
        // cannot hold the tests up.
        String pending = "SELECT count() FROM system.mutations WHERE database = ? AND is_done = 0";
        while (System.currentTimeMillis() < end) {
            try (PreparedStatement st = cn.getConnection().prepareStatement(pending)) {
                st.setString(1, DATABASE);
                ResultSet rs = st.executeQuery();
                rs.next();
                if (rs.getLong(1) == 0) {
                    return;
                }
                Thread.sleep(50);
            } catch (SQLException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("mutations still pending after 30 s");
    }

    /**
     * Takes alternating String keys and values and keeps their order, so row("id", 1, "name", "a")
     * gives {id=1, name=a}. An odd argument count throws ArrayIndexOutOfBoundsException.
     */
    protected static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    protected static Map<String, List<String>> judge(String... fields) {
        // Puts the judge fields under the key "$", the shape the action jobs take.
        return Collections.singletonMap("$", Arrays.asList(fields));
    }

    /** The action each response reports, in order. */
    protected static List<SaveDataType> types(List<Response> responses) {
        List<SaveDataType> types = new ArrayList<>();
        for (Response r : responses) {
            types.add(r.getType());
        }
        return types;
    }
}
