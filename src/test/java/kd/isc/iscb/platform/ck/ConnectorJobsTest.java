/*
 * Drives each factory job against a live server and checks what comes back, both in the job's own
 * results and in the rows read by plain JDBC. The jobs covered are connecting, testing, listing,
 * describing, querying, single and batch actions, the script functions, and the wrapper's own
 * calls. Two tests build a one-connection pool from attr9 so they can show that the pool is shared
 * and that close returns its connection. readAll drains a query reader; the other test classes in
 * this package use it too.
 */
package kd.isc.iscb.platform.ck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

import kd.isc.iscb.platform.ck.clickhouse.ClickHouseWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

/** One test for each job, started the way the platform starts it. */
class ConnectorJobsTest extends ClickHouseTestSupport {

    /**
     * attr9 for a pool with one connection and a 250 ms connection timeout; %s is the pool name,
     * and each test that uses it passes a different one.
     */
    private static final String ONE_CONNECTION_POOL =
            "{\"compress\":\"false\",\"#clickhouse_connection_pool_params\":{\"maximumPoolSize\":1,\"connectionTimeout\":250,\"poolName\":\"%s\"}}";

    @Test
    void connectBuildsThePoolFromAttr9AndSharesItPerConfig() throws Exception {
        // The wrapper reports the configured database as its catalog.
        assertEquals(DATABASE, cn.getCatalog());
        // This wrapper holds the pool's only connection until the finally block.
        ClickHouseWrapper first = open(config(DATABASE, String.format(ONE_CONNECTION_POOL, "connect")));
        try {
            // A second open with the same attr9 reuses the same pool, so it times out waiting for
            // the held connection. The error starts with CONNECTION_FAILURE and names the source's
            // name and number.
            IscBizException e = assertThrows(IscBizException.class,
                    () -> open(config(DATABASE, String.format(ONE_CONNECTION_POOL, "connect"))));
            assertTrue(e.getMessage().startsWith("CONNECTION_FAILURE"), e.getMessage());
            assertTrue(e.getMessage().contains("test source") && e.getMessage().contains("ck_test"), e.getMessage());
        } finally {
            first.close();
        }
    }

    @Test
    void refusedConnectionEndsInAnError() {
        DynamicObject cfg = config(DATABASE, "{\"compress\":\"false\"}");
        // Port 1 has nothing listening in the test setup, so the open fails with the driver's
        // refusal.
        cfg.set("server_port", 1);
        RuntimeException e = assertThrows(RuntimeException.class, () -> open(cfg));
        // String.valueOf keeps a null message from throwing here instead of failing the assertion.
        assertTrue(String.valueOf(e.getMessage()).contains("Connection refused"), e.getMessage());
    }

    @Test
    void testConnectionRunsSelectOne() {
        // The test job passes on an open wrapper and throws IscBizException on a closed one.
        FACTORY.test(cn);
        ClickHouseWrapper closed = open(config(DATABASE, "{\"compress\":\"false\"}"));
        closed.close();
        assertThrows(IscBizException.class, () -> FACTORY.test(closed));
    }

    @Test
    void listEntitiesGivesTablesAndViews() {
        String table = people(null);
        // Both the table and a view over it must come back as ENTITY.
        execute(cn, "CREATE VIEW " + table + "_view AS SELECT id FROM " + table);
        Map<String, MetaType> metas = FACTORY.getMetaList(cn);
        assertEquals(MetaType.ENTITY, metas.get(table));
        assertEquals(MetaType.ENTITY, metas.get(table + "_view"));
        assertTrue(FACTORY.hasMetaData(table, "ENTITY", cn));
        // hasMetaData matches on the given type, so the same table is not found as SERVICE.
        assertFalse(FACTORY.hasMetaData(table, "SERVICE", cn));
        assertTrue(FACTORY.supportsBizBatchAction(cn));
    }

    @Test
    void describeEntityGivesPropertiesAndActions() {
        // The COMMENT becomes the name property's remark, and the Nullable column is reported as
        // nullable under its inner type.
        String table = table("id Int32, name String COMMENT 'the name', tags Array(Int32), score Nullable(Float64)",
                "MergeTree ORDER BY id");
        Map<String, Object> entity = FACTORY.getEntityInfo(cn, table).get(0);
        assertEquals(table, entity.get("name"));
        assertEquals("ENTITY", entity.get("type"));
        List<Map<String, Object>> properties = (List<Map<String, Object>>) entity.get("properties");
        List<String> described = new ArrayList<>();
        for (Map<String, Object> p : properties) {
            // Each property is flattened to "index name type pk=... null=... remark" so the whole
            // list is checked in one assertion.
            described.add(p.get("index") + " " + p.get("name") + " " + p.get("data_type") + " pk=" + p.get("is_primary_key")
                    + " null=" + p.get("is_nullable") + " " + p.get("remark"));
        }
        // id is reported as primary key because it is the ORDER BY key; columns without a comment
        // have a null remark.
        assertEquals(Arrays.asList("1 id IntegerType pk=true null=false null",
                "2 name StringType pk=false null=false the name",
                "3 tags Array(IntegerType) pk=false null=false null",
                "4 score DoubleType pk=false null=true null"), described);
        List<String> actions = new ArrayList<>();
        for (Map<String, Object> a : (List<Map<String, Object>>) entity.get("actions")) {
            actions.add(a.get("index") + " " + a.get("name") + " " + a.get("label"));
        }
        // The three actions are listed in this order with the labels the factory gives them.
        assertEquals(Arrays.asList("1 _INSERT 新增", "2 _UPDATE 修改", "3 _DELETE 删除"), actions);
    }

    @Test
    void queryFiltersSortsAndConvertsValues() {
        String table = table("id Int32, name String, born DateTime", "MergeTree ORDER BY id");
        execute(cn, "INSERT INTO " + table + " VALUES (1, 'Ann', '2001-02-03 04:05:06'), (2, 'Bob', '2002-01-01 00:00:00'), (3, 'Cid', '2003-01-01 00:00:00')");
        Map<String, Object> requires = new HashMap<>();
        // Each requested column maps to null, which selects the plain column.
        requires.put("id", null);
        requires.put("name", null);
        requires.put("born", null);
        // The filter value is the string "2", compared against an Int32 column.
        List<Map<String, Object>> filter = Collections.singletonList(row("filter_column", "id", "filter_compare", "<=", "filter_value", "2"));
        Map<String, String> sort = new HashMap<>();
        sort.put("sort_field", "id");
        sort.put("sort_mode", "desc");
        // With the descending sort and id <= 2, id 2 comes first and id 3 is filtered out.
        List<Map<String, Object>> got = readAll(FACTORY.query(cn, table, requires, filter, Collections.singletonList(sort)));
        assertEquals(2, got.size());
        // The DateTime column reads back as java.sql.Timestamp and the Int32 as Integer.
        assertEquals(row("id", 2, "name", "Bob", "born", java.sql.Timestamp.valueOf("2002-01-01 00:00:00")), got.get(0));
        assertEquals(1, got.get(1).get("id"));
    }

    @Test
    void singleActionsInsertUpdateSaveAndDelete() {
        String table = people(null);
        assertEquals(SaveDataType.INSERT, act(table, row("id", 1, "name", "Ann", "score", 1.5), "_INSERT").getType());
        // The update sets only the columns given, so score keeps 1.5.
        assertEquals(SaveDataType.UPDATE, act(table, row("id", 1, "name", "Anna"), "_UPDATE").getType());
        assertEquals(Arrays.asList("1|Anna|1.5"), rows("SELECT * FROM " + table));
        // Save inserts when no row has id 2 and updates on the second call; the score left out is
        // stored as null.
        assertEquals(SaveDataType.INSERT, act(table, row("id", 2, "name", "Bob"), "_SAVE").getType());
        assertEquals(SaveDataType.UPDATE, act(table, row("id", 2, "name", "Bobby"), "_SAVE").getType());
        assertEquals(Arrays.asList("1|Anna|1.5", "2|Bobby|null"), rows("SELECT * FROM " + table + " ORDER BY id"));
        assertEquals(SaveDataType.DELETE, act(table, row("id", 1), "_DELETE").getType());
        assertEquals(Arrays.asList("2|Bobby|null"), rows("SELECT * FROM " + table));
    }

    private Response act(String table, Map<String, Object> data, String action) {
        // Each single action judges on id alone and runs exactly one action.
        return FACTORY.doBizAction(cn, table, data, judge("id"), Collections.singletonList(action), "user");
    }

    @Test
    void batchActionsWithOneAndSeveralJudgeFields() {
        String table = people(null);
        // A batch insert returns one response per row.
        List<Response> inserted = FACTORY.doBatchBizAction(cn, table,
                Arrays.asList(row("id", 1, "name", "a"), row("id", 2, "name", "b"), row("id", 3, "name", "c")), "id", judge("id"), "_INSERT", "user");
        assertEquals(3, inserted.size());
        FACTORY.doBatchBizAction(cn, table, Arrays.asList(row("id", 1, "name", "A"), row("id", 2, "name", "B")), "id", judge("id"), "_UPDATE", "user");
        assertEquals(Arrays.asList("1|A", "2|B", "3|c"), rows("SELECT id, name FROM " + table + " ORDER BY id"));
        // Row 3 exists and row 4 does not, yet the responses list INSERT before UPDATE, so
        // response order does not follow input order.
        List<Response> saved = FACTORY.doBatchBizAction(cn, table,
                Arrays.asList(row("id", 3, "name", "C"), row("id", 4, "name", "d")), "id", judge("id"), "_SAVE", "user");
        assertEquals(Arrays.asList(SaveDataType.INSERT, SaveDataType.UPDATE), types(saved));
        assertEquals(Arrays.asList("1|A", "2|B", "3|C", "4|d"), rows("SELECT id, name FROM " + table + " ORDER BY id"));
        List<Response> deleted = FACTORY.doBatchBizAction(cn, table, Arrays.asList(row("id", 1), row("id", 2)), "id", judge("id"), "_DELETE", "user");
        assertEquals(Arrays.asList(SaveDataType.DELETE, SaveDataType.DELETE), types(deleted));
        // Judging on id and name deletes (3, 'C'), but (4, 'x') matches no row because row 4's
        // name is 'd', so row 4 stays.
        FACTORY.doBatchBizAction(cn, table, Arrays.asList(row("id", 3, "name", "C"), row("id", 4, "name", "x")), "id", judge("id", "name"), "_DELETE", "user");
        assertEquals(Arrays.asList("4|d"), rows("SELECT id, name FROM " + table));
    }

    @Test
    void scriptFunctionsWriteOneRowOrMany() {
        String table = people(null);
        // The script functions take the wrapper, the table, and either one row map or a list of
        // them; insert of a list returns the number written.
        Script.call("insert", cn, table, row("id", 1, "name", "a"));
        assertEquals(2, Script.call("insert", cn, table, Arrays.asList(row("id", 2, "name", "b"), row("id", 3, "name", "c"))));
        // update, save and delete also take the list of judge fields.
        Script.call("update", cn, table, row("id", 1, "name", "A"), Arrays.asList("id"));
        Script.call("update", cn, table, Arrays.asList(row("id", 2, "name", "B")), Arrays.asList("id"));
        Script.call("save", cn, table, row("id", 3, "name", "C"), Arrays.asList("id"));
        Script.call("save", cn, table, Arrays.asList(row("id", 4, "name", "d")), Arrays.asList("id"));
        assertEquals(Arrays.asList("1|A", "2|B", "3|C", "4|d"), rows("SELECT id, name FROM " + table + " ORDER BY id"));
        Script.call("delete", cn, table, row("id", 1), Arrays.asList("id"));
        Script.call("delete", cn, table, Arrays.asList(row("id", 2), row("id", 3)), Arrays.asList("id"));
        assertEquals(Arrays.asList("4|d"), rows("SELECT id, name FROM " + table));
    }

    @Test
    void scriptFunctionsReadWithParameters() throws Exception {
        String table = people("(1, 'a', 0.5), (2, 'b', NULL), (3, 'c', 2)");
        String sql = "SELECT id, name FROM " + table + " WHERE id >= ? ORDER BY id";
        // query binds the values with the given JDBC types and returns each row as a map keyed by
        // column name.
        List<Map<String, Object>> list = (List<Map<String, Object>>) Script.call("query", cn, sql, Arrays.asList(2), Arrays.asList(Types.INTEGER));
        assertEquals(Arrays.asList(row("id", 2, "name", "b"), row("id", 3, "name", "c")), list);
        // Without the type list, the same call gives the same rows.
        assertEquals(list, Script.call("query", cn, sql, Arrays.asList(2)));
        // reader yields rows one at a time and then null; try-with-resources closes it.
        try (ObjectReader<DataRow> reader = (ObjectReader<DataRow>) Script.call("reader", cn, sql, Arrays.asList(3), Arrays.asList(Types.INTEGER))) {
            assertEquals("c", reader.read().get("name"));
            assertEquals(null, reader.read());
        }
        try (ObjectReader<DataRow> reader = (ObjectReader<DataRow>) Script.call("reader", cn, sql, Arrays.asList(3))) {
            assertEquals("c", reader.read().get("name"));
        }
    }

    @Test
    void wrapperGivesIndexInfoCountAndRawResults() throws Exception {
        // The table has a partition key on day and a sorting key on (id, day).
        String table = table("id Int32, day Date, name String", "MergeTree PARTITION BY day ORDER BY (id, day)");
        execute(cn, "INSERT INTO " + table + " VALUES (1, '2020-01-01', 'a'), (2, '2020-01-02', 'b')");
        Index index = cn.getIndexInfo(table).get(table);
        // The index reported is the sorting key as the single string "id, day", typed by the
        // engine, with one ASC column entry holding the whole key.
        assertEquals("id, day", index.get("INDEX_NAME"));
        assertEquals("MergeTree", index.get("TYPE"));
        assertEquals(Collections.singletonList(row("COLUMN_NAME", "id, day", "ASC_OR_DESC", "ASC")), index.get("COLUMNS"));
        String sql = "SELECT name FROM " + table + " WHERE id > ?";
        // executeCount gives the row count for id > 1, which is one.
        assertEquals(1, cn.executeCount(sql, Arrays.asList(1), Arrays.asList(Types.INTEGER)));
        // executeQuery2 hands back the result set and its statement, and the caller closes both;
        // id > 0 yields exactly two rows.
        Pair<ResultSet, Statement> raw = cn.executeQuery2(sql, Arrays.asList(0), Arrays.asList(Types.INTEGER));
        try (Statement st = raw.getValue(); ResultSet rs = raw.getKey()) {
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertFalse(rs.next());
        }
    }

    @Test
    void closeGivesTheConnectionBackToThePool() throws Exception {
        String attr9 = String.format(ONE_CONNECTION_POOL, "close");
        ClickHouseWrapper first = open(config(DATABASE, attr9));
        first.close();
        // After close, the wrapper's connection reports closed.
        assertTrue(first.getConnection().isClosed());
        // This open succeeds within the 250 ms timeout only if the first wrapper's connection went
        // back to the one-slot pool.
        ClickHouseWrapper second = open(config(DATABASE, attr9));
        second.close();
    }

    /**
     * Reads until read() returns null and closes the reader even if reading throws.
     */
    static List<Map<String, Object>> readAll(ObjectReader<Map<String, Object>> reader) {
        try {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> r = reader.read(); r != null; r = reader.read()) {
                rows.add(r);
            }
            return rows;
        } finally {
            reader.close();
        }
    }
}
