/*
 * Writes rows to ClickHouse and reads table metadata through a wrapped JDBC connection. Column
 * lists come from JDBC metadata, and primary-key flags come from `system.tables`. Those columns
 * drive the INSERT, `ALTER TABLE ... UPDATE` and `ALTER TABLE ... DELETE` statements used by the
 * single-row and batch business actions. Save picks insert or update per row by first querying for
 * rows that match the judge fields, the candidate key listed under the "$" entry of the
 * judge-field map. The batch paths tag each input map with "$action" and return one Response per
 * row.
 */
package kd.isc.iscb.platform.ck.clickhouse;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.ck.clickhouse.db.ClickHouseColumn;
import kd.isc.iscb.platform.ck.clickhouse.db.ClickHouseTypeUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.FieldsNotFoundException;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.IntegerType;
import kd.isc.iscb.util.dt.i.LongType;
import kd.isc.iscb.util.dt.i.StringType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.misc.StringUtil;

/**
 * Extends the platform ConnectionWrapper, so the factory and configuration passed to the
 * constructor go to the superclass. All SQL here runs on the single wrapped connection held below.
 */
public class ClickHouseWrapper extends ConnectionWrapper {

    private static final int INITIAL_CAPACITY = 16;

    /**
     * Holds the JdbcConnectionWrapper built in the constructor, not the raw connection; close()
     * and every query go through it.
     */
    private Connection connection;

    public ClickHouseWrapper(Connection cn, ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
        // The raw connection is reachable only through this wrapper, so closing the wrapper in
        // close() is what releases it.
        connection = new JdbcConnectionWrapper(cn, null, cfg);
    }

    @Override
    public void close() {
        DbUtil.close(connection);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Combines two lookups: column shapes from DatabaseMetaData and key names from system.tables.
     * Any SQLException becomes an IscBizException.
     */
    public List<ClickHouseColumn> buildColumns(String tableName) {
        try {
            List<ClickHouseColumn> clickHouseColumns = buildColumnsByMetaData(getConnection().getMetaData(), tableName);

            List<String> pks = queryPks(tableName);
            // Must run after the columns are built, because it only flips the primary-key flag on
            // columns that already exist.
            setColumnsPk(clickHouseColumns, pks);
            return clickHouseColumns;
        } catch (SQLException e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Matching is exact and case-sensitive. A key name that matches no column is ignored, and a
     * column listed twice in pks is simply set true twice.
     */
    private void setColumnsPk(List<ClickHouseColumn> clickHouseColumns, List<String> pks) {
        for (String s : pks) {
            for (ClickHouseColumn column : clickHouseColumns) {
                if (s.equals(column.getName())) {
                    column.setPrimaryKey(true);
                }
            }
        }
    }

    /**
     * The result set returned by tryGetColumnResultSet is already on its first row, so the loop
     * reads the current row before calling next(). Rows of other tables that the name pattern
     * matches are skipped, and a repeated column name keeps only its first occurrence. The index
     * i counts only kept columns, so indexes stay contiguous from 0.
     */
    public static List<ClickHouseColumn> buildColumnsByMetaData(DatabaseMetaData metaData, String tableName) {
        List<ClickHouseColumn> fields = new ArrayList<ClickHouseColumn>();
        Map<String, Object> fieldMap = new HashMap<>();
        ResultSet rs = null;
        try {
            rs = tryGetColumnResultSet(metaData, tableName);
            int i = 0;
            do {
                ClickHouseColumn f = new ClickHouseColumn(rs, i, ' ');
                if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")) && !fieldMap.containsKey(f.getName())) {
                    fieldMap.put(f.getName(), 1);
                    fields.add(f);
                    i++;
                }
            } while (rs.next());

            return fields;
        } catch (SQLException e) {
            throw new IscBizException(e);
        } finally {
            DbUtil.close(rs);
        }
    }

    /**
     * The single-row save() calls DbUtil.executeCount directly and so skips the ensureFluidControl
     * step done here. The multi-field batch save goes through this method.
     */
    public long executeCount(String sql, List<Object> values, List<Integer> types) {
        ensureFluidControl();
        return DbUtil.executeCount(getConnection(), sql, values, types);
    }

    /**
     * A connectivity probe: success means no exception was thrown. The reader is closed in finally
     * without reading any row.
     */
    public void test() {
        ObjectReader<DataRow> reader = null;
        try {
            reader = DbUtil.executeQuery(getConnection(), "select 1", Collections.<Object>emptyList(), Collections.<Integer>emptyList());

        } finally {
            DbUtil.close(reader);
        }
    }

    // table是表或者视图
    public List<Map<String, Object>> getEntityInfo(String name) {
        Map<String, Object> entityMap = new HashMap<String, Object>();
        entityMap.put("table_name", name);
        entityMap.put("full_name", name);
        entityMap.put("name", name);
        entityMap.put("type", "ENTITY");
        entityMap.put("title", name);
        entityMap.put("properties", buildProperties(name));
        entityMap.put("actions", ClickHouseTypeUtil.appendActions());
        return Collections.singletonList(entityMap);

    }

    // 根据表名查询主键列信息
    private List<String> queryPks(String tableName) {
        String sql  = "SELECT primary_key from system.tables where database = ? and name = ?;";
        List<Object> values = Arrays.asList(getCatalog(), tableName);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR);
        ObjectReader<DataRow> reader = DbUtil.executeQuery(getConnection(), sql, values, types);
        try {
            DataRow data = reader.read();
            String keys = D.s(data.get("primary_key"));
            // An empty or absent key string yields an empty list, so every column ends up with
            // is_primary_key false.
            if (!StringUtil.isEmpty(keys)) {
                String [] split = keys.split(",");
                List<String> pks = new ArrayList<String>(split.length);
                for (String s : split) {
                    pks.add(D.s(s));
                }
                return pks;
            }
            return Collections.emptyList();
        } finally {
            DbUtil.close(reader);
        }
    }

    /**
     * Builds the property maps for getEntityInfo. Unlike buildColumnsByMetaData, it does not drop
     * repeated column names, and its "index" values start at 1 instead of 0.
     */
    private List<Map<String, Object>> buildProperties(String tableName) {
        List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
        try {
            DatabaseMetaData meta = getConnection().getMetaData();
            ResultSet rs = tryGetColumnResultSet(meta, tableName);
            // 查询主键
            List<String> pks = queryPks(tableName);

            int i = 0;
            try {
                // The result set is already on its first row (see tryGetColumnResultSet), so each
                // pass reads the current row first and calls next() at the end. next() returning
                // false ends the loop.
                while (true) {
                    // The table-name argument to getColumns is a LIKE pattern and can match other
                    // tables. Rows from those tables are skipped here.
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        // Incremented before it is stored, so the first kept column gets index 1,
                        // the second 2, and so on.
                        i++;
                        map.put("index", i);
                        String column_name = D.s(rs.getObject("COLUMN_NAME"));
                        map.put("name", column_name);
                        // 是否主键
                        map.put("is_primary_key", pks.contains(column_name));
                        map.put("data_type", ClickHouseTypeUtil.getDataType(
                                D.i(rs.getObject("DATA_TYPE")),
                                D.i(rs.getObject("COLUMN_SIZE")),
                                D.i(rs.getObject("DECIMAL_DIGITS")),
                                rs.getString("TYPE_NAME")));
                        map.put("is_nullable", D.x(rs.getObject("IS_NULLABLE")));
                        map.put("data_schema", "");
                        map.put("remark", D.s(rs.getString("REMARKS")));
                        map.put("label", column_name);

                        properties.add(map);
                    }
                    if (!rs.next()) {
                        break;
                    }
                }
                return properties;
            } finally {
                DbUtil.close(rs);
            }
        } catch (SQLException e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Describes the table's keys as a single Index, with the primary_key expression as the index
     * name, the engine as its type, and the whole sorting_key string as one ascending column. The
     * map is keyed by the table name, so it holds at most one entry. A table missing from
     * system.tables gives an empty map.
     */
    public Map<String, Index> getIndexInfo(String table_name) {
        String catalog = getCatalog();
        String sql = "SELECT sorting_key, primary_key, name, engine  FROM system.tables WHERE database = ? AND name = ?;";
        List<Object> values = Arrays.asList(catalog, table_name);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR);
        ObjectReader<DataRow> query = DbUtil.executeQuery(getConnection(), sql, values, types);
        try {
            Map<String, Index> indexs = new HashMap<String, Index>();
            for (DataRow data = query.read(); data != null; data = query.read()) {
                Map<String, Object> in = new HashMap<String, Object>();
                in.put("TABLE_NAME", table_name);
                in.put("INDEX_NAME", data.get("primary_key"));
                in.put("TYPE", data.get("engine"));
                List<Map<String,String>> columns = new ArrayList<Map<String,String>>(1);
                Map<String,String> column = new HashMap<String,String>();
                column.put("COLUMN_NAME", D.s(data.get("sorting_key")));
                column.put("ASC_OR_DESC", "ASC");
                columns.add(column);
                in.put("COLUMNS", columns);
                Index index = new Index(in);
                indexs.put(table_name, index);
            }
            return indexs;
        } finally {
            DbUtil.close(query);
        }
    }

    /**
     * The connection's catalog is used as the ClickHouse database name in the system.tables
     * lookups. A SQLException is wrapped in IscBizException.
     */
    public String getCatalog() {
        try {
            return getConnection().getCatalog();
        } catch (SQLException e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Callers depend on the returned set already being on its first row. An empty result is closed
     * and reported as FieldsNotFoundException, so callers never see a set with no rows. The column
     * pattern "%" asks for every column.
     */
    public static ResultSet tryGetColumnResultSet(DatabaseMetaData meta, String name) throws SQLException {
        String catalog = meta.getConnection().getCatalog();
        String schema = Table.getSchema(meta);
        ResultSet rs = meta.getColumns(catalog, schema, name, "%");
        try {
            if (!rs.next()) {
                DbUtil.close(rs);
                throw new FieldsNotFoundException(String.format(ResManager.loadKDString("数据表'%s'的字段信息不存在。", "Table_5", "isc-iscb-util", new Object[0]), name));
            }
            return rs;
        } catch (SQLException e) {
            // The set is closed before rethrowing, so a failed next() does not leave it open.
            DbUtil.close(rs);
            throw new IscBizException(e);
        }
    }

    public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
        return DbUtil.executeQuery2(getConnection(), sql, values, types, 300);
    }

    /**
     * Only the first entry of actions is used. The column list is rebuilt on every call, and an
     * unrecognised action raises UnsupportedOperationException carrying the action text.
     */
    public Response doBizAction(String table, Map<String, Object> data,
                                Map<String, List<String>> judgeFields, List<String> actions) {
        List<ClickHouseColumn> columns = ClickHouseUtil.buildFieldList(this, table);
        TableAction action = TableAction.find(actions.get(0));
        if (action == TableAction._INSERT) {
            insert(table, columns, data);
            return new Response(null, SaveDataType.INSERT, null);
        } else if (action == TableAction._UPDATE) {
            update(table, columns, data, judgeFields);
            return new Response(null, SaveDataType.UPDATE, null);
        } else if (action == TableAction._DELETE) {
            delete(table, data, columns, judgeFields);
            return new Response(null, SaveDataType.DELETE, null);
        } else if (action == TableAction._SAVE) {
            return save(table, columns, data, judgeFields);
        } else {
            throw new UnsupportedOperationException(actions.get(0));
        }
    }

    /**
     * Counts the rows matching the "$" judge fields. A count of 0 leads to insert; any other count
     * leads to update, which then changes every matching row. The update path removes the
     * judge-field entries from data, but the insert path leaves data intact.
     */
    public Response save(String table, List<ClickHouseColumn> columns, Map<String, Object> data, Map<String, List<String>> judgeFields) {
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();

        List<String> jfs = judgeFields.get("$");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(getQuotedName(table)).append(" WHERE ");
        // 根据judgefields构建条件部分
        buildWhereByJudgeFields(sql, table, columns, data, jfs, values, types);
        if (DbUtil.executeCount(getConnection(), sql.toString(), values, types) == 0){
            insert(table, columns, data);
            return new Response(null, SaveDataType.INSERT, null);
        } else {
            update(table, columns, data, judgeFields);
            return new Response(null, SaveDataType.UPDATE,  null);
        }
    }

    /**
     * Deletes every row matching all judge fields joined with AND. For jfs [a, b], the statement
     * ends "DELETE WHERE a=? AND b=?", with values taken from data in that order. A judge field
     * that is not a column fails before anything runs.
     */
    public int delete(String table, Map<String, Object> data, List<ClickHouseColumn> columns, Map<String, List<String>> judgeFields) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(getQuotedName(table)).append(" DELETE WHERE ");
        List<String> jfs = judgeFields.get("$");
        List<Object> values = new ArrayList<Object>(jfs.size());
        List<Integer> types = new ArrayList<Integer>(jfs.size());
        for (int i = 0; i < jfs.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            String jf = jfs.get(i);
            ClickHouseColumn field = ClickHouseUtil.getField(columns, jf);
            if (field == null) {
                throw new IscBizException(ResManager.loadKDString("候选键字段不存在：（%s）", "ClickHouseWrapper_0", "isc-iscb-connector-clickhouse", new Object[]{jf}));
            }
            sql.append(field.getBinding()).append("=?");
            // toSqlParam converts the map value with the column's own rules, so the bound value
            // matches the type added on the next line.
            values.add(field.toSqlParam(data.get(jf)));
            types.add(field.getSqlType());
        }
        return DbUtil.executeUpdate(getConnection(), sql.toString(), values, types);
    }

    /**
     * Judge fields are removed from data first so they never appear in the UPDATE list. Their
     * values are kept apart for the WHERE clause, which means the caller's map loses those
     * entries. Entries that match no column, and primary-key columns, are skipped.
     */
    public int update(String table, List<ClickHouseColumn> columns, Map<String, Object> data, Map<String, List<String>> judgeFields) {
        List<String> jfs = judgeFields.get("$");
        Map<String,Object> jfsValues = new HashMap<String,Object>(jfs.size());
        for (String jf : jfs) {
            // Whatever data held for each judge field is copied out, null if absent, and the entry
            // is removed.
            jfsValues.put(jf, data.remove(jf));
        }
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(getQuotedName(table)).append(" UPDATE ");
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            ClickHouseColumn f = ClickHouseUtil.getField(columns, e.getKey());
            // Map keys that are not columns are ignored, and key columns are never written in the
            // SET list.
            if (f == null || f.isPrimaryKey()) {
                continue;
            }
            // types grows only with SET entries at this point, so a non-empty list means a column
            // has already been written and needs a comma. For data {id:1, name:x, amt:5} with jfs
            // [id], the values end up [x, 5, 1].
            if (types.size() > 0){
                sql.append(", ");
            }
            sql.append(f.getBinding()).append("=?");

            values.add(f.toSqlParam(e.getValue()));
            types.add(f.getSqlType());

        }
        sql.append(" WHERE ");
        buildWhereByJudgeFields(sql, table, columns, jfsValues, jfs, values, types);
        return DbUtil.executeUpdate(getConnection(), sql.toString(), values, types);
    }

    /**
     * Shared by save, update and the multi-field batch save. It appends "col=?" joined by AND, in
     * jfs order, and adds each value and type to the lists the caller passes in. A judge field
     * that is not a column raises IscBizException naming the field and table.
     */
    private void buildWhereByJudgeFields(StringBuilder sql, String table, List<ClickHouseColumn> columns, Map<String, Object> jfsValues, List<String> jfs, List<Object> values, List<Integer> types) {
        for (int i = 0; i < jfs.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            String jk = jfs.get(i);
            ClickHouseColumn field = ClickHouseUtil.getField(columns, jk);
            if (field == null) {
                throw new IscBizException(jk + " is not exists in table " + table + ", can not use as a judgefield.");
            }
            sql.append(field.getBinding()).append("=?");
            values.add(field.toSqlParam(jfsValues.get(jk)));
            types.add(field.getSqlType());
        }
    }

    /**
     * Binds every column in list order, not just the keys present in data, so a missing key is
     * treated like a null value. JDBC parameters are 1-based, hence i + 1.
     */
    public int insert(String table, List<ClickHouseColumn> columns, Map<String, Object> data) {
        String sql = createInsert(table, columns);
        PreparedStatement ps = null;
        try {
            ps = getConnection().prepareStatement(sql);
            for (int i = 0; i < columns.size(); i++) {
                ClickHouseColumn f = columns.get(i);
                Object raw = f.toSqlParam(data.get(f.getName()));

                if (raw == null) {
                    //判断是否可为空
                    if (!f.isNullable()){
                        setDefaultValue(ps, f, i);
                    } else {
                        ps.setNull(i + 1,  f.getSqlType());
                    }
                } else {
                    ps.setObject(i + 1, raw, f.getSqlType());
                }

            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            // Failures surface as DatabaseError.SQL_INSERT_FAILURE wrapping the SQLException. The
            // statement is always closed in finally.
            throw DatabaseError.SQL_INSERT_FAILURE.wrap(e);
        } finally {
            DbUtil.close(ps);
        }
    }

    /**
     * For columns a and b on table t it produces "INSERT INTO t(a,b)VALUES(?,?)". Callers must
     * bind parameters in the same column order.
     */
    public static String createInsert(String table, List<ClickHouseColumn> columns) {
        StringBuilder sql = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        sql.append("INSERT INTO ")
                .append(getQuotedName(table));
        sql.append('(');
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(',');
                placeholders.append(',');
            }
            placeholders.append('?');
            sql.append(columns.get(i).getBinding());
        }
        sql.append(")VALUES(").append(placeholders).append(')');
        return sql.toString();
    }

    /**
     * Backticks are added only when the name starts with a digit or contains a colon. For example,
     * "1t" becomes `1t` and "a:b" becomes `a:b`, while "orders" is left unchanged. Column names
     * inside the WHERE/IN clauses of the batch delete and classify paths are not passed through
     * this.
     */
    public static String getQuotedName(String name) {
        if (startWithNumber(name) || name.contains(":")) {
            return '`' + name + '`';
        }
        return name;
    }

    private static boolean startWithNumber(String name) {
        // An empty name throws StringIndexOutOfBoundsException here.
        char first = name.charAt(0);
        return first >= '0' && first <= '9';
    }


    // 非空字段值为null时设置默认值
    private static void setDefaultValue(PreparedStatement ps, ClickHouseColumn f, int i) throws SQLException {
            // 若字段数据类型为String，设置‘ ’空格
        if (f.getDataType() instanceof StringType){
            ps.setObject(i + 1, " ", f.getSqlType());
            // 若字段数据类型为Integer，设置0
        } else if (f.getDataType() instanceof IntegerType){
            ps.setObject(i + 1, 0, f.getSqlType());
            // 若字段数据类型为Long，设置0
        } else if (f.getDataType() instanceof LongType){
            ps.setObject(i + 1, 0L, f.getSqlType());
            // 若字段数据类型为Decimal，设置BigDecimal.ZERO（0）
        } else if (f.getDataType() instanceof DecimalType){
            ps.setObject(i + 1, BigDecimal.ZERO, f.getSqlType());
        } else {
            // 其他类型设置null
            ps.setNull(i + 1, f.getSqlType());
        }
    }

    /**
     * Lists the tables and views of the current catalog and schema, each mapped to ENTITY. Names
     * that repeat collapse into one key. A SQLException becomes META_QUERY_FAILURE.
     */
    public Map<String, MetaType> getMetaList(){
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = getConnection().getMetaData();
            String catalog = meta.getConnection().getCatalog();
            String schema = Table.getSchema(meta);
            rs = meta.getTables(catalog, schema, "%", new String[]{"TABLE", "VIEW"});

            Map<String, MetaType> tables = new HashMap<String, MetaType>(INITIAL_CAPACITY);
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                tables.put(name, MetaType.ENTITY);
            }
            return tables;
        } catch (SQLException e) {
            throw DatabaseError.META_QUERY_FAILURE.wrap(e);
        } finally {
            DbUtil.close(rs);
        }
    }

    // 批量业务操作
    public List<Response> doBatchBizAction(String table, List<Map<String, Object>> batch,
                                Map<String, List<String>> judgeFields, String tableAction) {
        // 无数据返回空
        if (batch == null || batch.isEmpty()) {
            return new ArrayList<Response>();
        }
        List<ClickHouseColumn> columns = ClickHouseUtil.buildFieldList(this, table);
        // Insert, update and save use only the columns whose names appear as keys in the first
        // row, in table column order. Later rows are expected to carry the same keys. Delete gets
        // the full column list because it reads only the judge fields.
        List<ClickHouseColumn> firstRowColumns =new ArrayList<ClickHouseColumn>();
        // 取出第一条数据中存在的字段
        for (ClickHouseColumn column : columns) {
            for (Map.Entry<String, Object> entry : batch.get(0).entrySet()) {
                if (column.getName().equals(entry.getKey())){
                    firstRowColumns.add(column);
                }
            }
        }
        TableAction action = TableAction.find(tableAction);
        if (action == TableAction._INSERT) {
            return batchInsert(table, batch, firstRowColumns);
        } else if (action == TableAction._UPDATE) {
            return batchUpdate(table, batch, firstRowColumns, judgeFields);
        } else if (action == TableAction._DELETE) {
            return batchDelete(table, batch, columns, judgeFields);
        } else if (action == TableAction._SAVE) {
            return batchSave(table, batch, firstRowColumns, judgeFields);
        } else {
            throw new UnsupportedOperationException(tableAction);
        }
    }

    /**
     * A single judge field is handled by one DELETE ... IN statement; two or more fall back to one
     * DELETE per row.
     */
    public List<Response> batchDelete(String table, List<Map<String, Object>> for_delete,
                                      List<ClickHouseColumn> columns, Map<String, List<String>> judgeFields) {
        List<String> jfs = judgeFields.get("$");
        if (jfs.size() == 1) {
            return doBatchDelete(table, for_delete, jfs, columns);
        } else {
            return delete(table, for_delete, columns, judgeFields);
        }
    }

    private List<Response> doBatchDelete(String table, List<Map<String, Object>> for_delete, List<String> jfs,
                                         List<ClickHouseColumn> columns ) {
        if (for_delete == null || for_delete.isEmpty()) {
            return new ArrayList<Response>();
        }
         // 默认jfs只有1个字段

        StringBuilder sql = new StringBuilder();
        String jfsStr = jfs.get(0);
        // With three rows the statement ends "DELETE WHERE key in ( ? , ? , ? );", and each
        // placeholder is bound to one row's key value.
        sql.append("ALTER TABLE ").append(getQuotedName(table)).append(" DELETE WHERE ").append(jfsStr).append(" in ").append("(");

        ClickHouseColumn field = ClickHouseUtil.getField(columns, jfsStr);
        if (field == null) {
            throw new IscBizException(ResManager.loadKDString("候选键字段不存在：（%s）", "ClickHouseWrapper_0", "isc-iscb-connector-clickhouse", new Object[]{jfsStr}));
        }
        List<Object> values = new ArrayList<Object>(for_delete.size());
        List<Integer> types = new ArrayList<Integer>(for_delete.size());
        List<String> placeholders = new ArrayList<String>(for_delete.size());
        for (Map<String, Object> map : for_delete){
            values.add(field.toSqlParam(map.get(jfsStr)));
            types.add(field.getSqlType());
            placeholders.add(" ? ");
        }
        sql.append(StringUtil.join(placeholders, ",")).append(")").append(";");
        DbUtil.executeUpdate(getConnection(), sql.toString(), values, types);
        List<Response> responseList =new ArrayList<Response>(for_delete.size());
        // Every row is reported as DELETE, and its map is tagged "$action", once the single
        // statement completes, whatever the number of rows it removed.
        for (Map<String, Object> data : for_delete) {
            data.put("$action", SaveDataType.DELETE);
            responseList.add(new Response(null, SaveDataType.DELETE, null));
        }
        return responseList;
    }

    /**
     * Runs the single-row delete once for each map, so N rows issue N statements. Any failure
     * stops the loop, leaving the earlier deletes already applied.
     */
    private List<Response> delete(String table, List<Map<String, Object>> for_delete, List<ClickHouseColumn> columns, Map<String, List<String>> judgeFields) {
        List<Response> responseList = new ArrayList<Response>(for_delete.size());
        for (Map<String, Object> data : for_delete) {
            delete(table, data, columns, judgeFields);
            data.put("$action", SaveDataType.DELETE);
            responseList.add(new Response(null, SaveDataType.DELETE, null));
        }
        return responseList;
    }

    /**
     * Dispatches on the judge-field count. One field uses a single IN query to split the batch;
     * several fields run one SELECT per row.
     */
    public List<Response> batchSave(String table, List<Map<String, Object>> batch, List<ClickHouseColumn> columns,
                                     Map<String, List<String>> judgeFields) {
        List<String> jfs = judgeFields.get("$");
        if (jfs.size() == 1) {
            return batchSave(table, batch, judgeFields, columns, jfs);
        } else {
            return save(table, batch, judgeFields, columns, jfs);
        }
    }

    private List<Response> batchSave(String table, List<Map<String, Object>> batch, Map<String, List<String>> judgeFields,
                                     List<ClickHouseColumn> columns, List<String> jfs) {
        // 准备for_insert和for_update两个集合
        List<Map<String, Object>> for_insert = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> for_update = new ArrayList<Map<String, Object>>();
        // Fills the two lists in place. Inserts are run before updates, so the response list has
        // all insert responses first, not the input order.
        classifyTargets(table, batch, for_insert, for_update, columns, jfs);
        // 插入for_insert
        List<Response> responseList = new ArrayList<Response>(batchInsert(table, for_insert, columns));
        // 更新 for_update
        responseList.addAll(batchUpdate(table, for_update, columns, judgeFields));
        return responseList;
    }

    private void classifyTargets(String table, List<Map<String, Object>> batch, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update,
                                 List<ClickHouseColumn> columns, List<String> jfs) {

        if (batch.isEmpty()){
            return;
        }
        // 默认候选键只有1个，拼为 field1 in (§1, §2, §3, §4)查询出主键值是否已存在
        String jfs_str = jfs.get(0);
        StringBuilder sql = new StringBuilder();
        // Builds "SELECT key FROM t WHERE key in ( ? , ? );" so that a single round trip returns
        // which key values already exist.
        sql.append("SELECT ").append(jfs_str).append(" FROM ").append(getQuotedName(table)).append(" WHERE ").append(jfs_str).append(" in ").append("(");
        List<String> placeholders = new ArrayList<String>(batch.size());
        List<Integer> types = new ArrayList<Integer>(batch.size());
        List<Object> values = new ArrayList<Object>(batch.size());
        // 建立候选键key和对应数据的映射关系
        Map<Object, Map<String, Object>> id_mapping = new HashMap<Object, Map<String, Object>>(batch.size());
        ClickHouseColumn field = ClickHouseUtil.getField(columns, jfs_str);
        for (Map<String, Object> map : batch){
            if (field == null) {
                throw new IscBizException(ResManager.loadKDString("候选键字段不存在：（%s）", "ClickHouseWrapper_0", "isc-iscb-connector-clickhouse", new Object[]{jfs_str}));
            }
            values.add(field.toSqlParam(map.get(jfs_str)));
            types.add(field.getSqlType());
            // Rows are indexed by the key value after narrow, so that values read back from the
            // database compare equal. If two rows share a key, the later map replaces the earlier
            // one in this index and only the later one is classified.
            id_mapping.put(field.narrow(map.get(jfs_str)), map);
            placeholders.add(" ? ");
        }
        sql.append(StringUtil.join(placeholders, ",")).append(" )").append(";");
        ObjectReader<DataRow> reader = DbUtil.executeQuery(getConnection(), sql.toString(), values, types);
        try {
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                // Removing each found key leaves only the keys that are absent in the table. Those
                // rows become inserts on the line after this loop.
                Map<String, Object> data_temp = id_mapping.remove(field.narrow(item.getValue(0)));
                if(data_temp != null){
                    for_update.add(data_temp);
                }
            }
            for_insert.addAll(id_mapping.values());
        } finally {
            DbUtil.close(reader);
        }
    }

    private List<Response> save(String table, List<Map<String, Object>> batch, Map<String, List<String>> judgeFields, List<ClickHouseColumn> columns, List<String> jfs) {
        List<Map<String, Object>> for_insert = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> for_update = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> data : batch){
            // 根据judgeFields判读是插入还是更新
            List<Object> values = new ArrayList<Object>();
            List<Integer> types = new ArrayList<Integer>();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT 1 FROM ").append(getQuotedName(table)).append(" WHERE ");
            buildWhereByJudgeFields(sql, table, columns, data, jfs, values, types);
            // A count of 0 means no row matches all judge fields, so the row is queued for insert;
            // any other count queues it for update.
            if (executeCount(sql.toString(), values, types) == 0) {
                for_insert.add(data);
            } else {
                for_update.add(data);
            }
        }
        List<Response> responseList = new ArrayList<Response>(batchInsert(table, for_insert, columns));
        responseList.addAll(batchUpdate(table, for_update, columns, judgeFields));
        return responseList;
    }

    /**
     * Runs the update before tagging each map "$action" UPDATE and producing one response per row.
     * For an empty list no SQL runs and an empty list is returned.
     */
    public List<Response> batchUpdate(String table, List<Map<String, Object>> for_update, List<ClickHouseColumn> columns, Map<String, List<String>> judgeFields) {
        List<String> jfs = judgeFields.get("$");
        batchUpdate(table, for_update, columns, jfs);
        List<Response> responseList = new ArrayList<Response>(for_update.size());

        for (Map<String, Object> data : for_update) {
            data.put("$action", SaveDataType.UPDATE);
            responseList.add(new Response(null, SaveDataType.UPDATE, null));
        }
        return responseList;
    }

    /**
     * The SET clause and its types come from the first row only, and each row's SET values are
     * collected from its own map. Rows therefore have to share the same keys in the same iteration
     * order. The four steps must run in this order: they build SET types, create one value list
     * per row, append WHERE types, then append judge values to those same lists.
     */
    private void batchUpdate(String table, List<Map<String, Object>> for_update, List<ClickHouseColumn> columns, List<String> jfs) {
        if (for_update == null || for_update.isEmpty()) {
            return;
        }
        // 批量更新数据
        List<List<Object>> batch_values = new ArrayList<List<Object>>();
        List<Integer> types = new ArrayList<Integer>();
        StringBuilder sql = prepareSqlAndType(columns, table, types, for_update.get(0), jfs);

        prepareValues(for_update, columns, batch_values, jfs);

        prepareSql(table, columns, jfs, types, sql);

        prepareValues(table, for_update, columns, jfs, batch_values);
        // 执行更新
        DbUtil.executeBatch(getConnection(), sql.toString(), batch_values, types);
    }

    /**
     * Must run after the per-row SET values are built, since batch_values.get(i) expects row i's
     * list to exist already. It appends judge-field values after the SET values, matching the
     * order of types.
     */
    private void prepareValues(String table, List<Map<String, Object>> for_update, List<ClickHouseColumn> columns, List<String> jfs, List<List<Object>> batch_values) {
        // add values where 值
        for (int i = 0; i < for_update.size(); i++) {
            Map<String, Object> map = for_update.get(i);
            for (String jk : jfs) {
                ClickHouseColumn field = ClickHouseUtil.getField(columns, jk);
                if (field == null) {
                    throw new IscBizException(jk + " is not exists in table " + table + ", can not use as a judgefield.");
                }
                batch_values.get(i).add(field.toSqlParam(map.get(jk)));
            }
        }
    }

    /**
     * Appends "col=?" for each judge field joined by AND, and adds their types after the SET
     * types, so each row's value list lines up with the placeholders.
     */
    private void prepareSql(String table, List<ClickHouseColumn> columns, List<String> jfs, List<Integer> types, StringBuilder sql) {
        // where部分
        sql.append(" WHERE ");
        for (int i = 0; i < jfs.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            String jk = jfs.get(i);
            ClickHouseColumn field = ClickHouseUtil.getField(columns, jk);
            if (field == null) {
                throw new IscBizException(jk + " is not exists in table " + table + ", can not use as a judgefield.");
            }
            sql.append(field.getBinding()).append("=?");
            types.add(field.getSqlType());
        }
        sql.append(" ;");
    }

    /**
     * Uses the same skip rules as prepareSqlAndType (unknown column, primary key, judge field), so
     * each row has one value per SET placeholder.
     */
    private void prepareValues(List<Map<String, Object>> for_update, List<ClickHouseColumn> columns,
                               List<List<Object>> batch_values, List<String> judgeFields) {
        for (Map<String, Object> map : for_update){
            List<Object> values = new ArrayList<Object>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                ClickHouseColumn f = ClickHouseUtil.getField(columns, e.getKey());
                if (f == null || f.isPrimaryKey() || judgeFields.contains(f.getName())) {
                    continue;
                }
                values.add(f.toSqlParam(e.getValue()));
            }
            batch_values.add(values);
        }
    }

    /**
     * Writes the SET list from the given row's keys, skipping unknown columns, key columns and
     * judge fields. The types.size() check serves as a "not first" test because only SET types
     * have been added at this point.
     */
    private StringBuilder prepareSqlAndType(List<ClickHouseColumn> columns, String table, List<Integer> types,
                                            Map<String, Object> for_update_data, List<String> judgeFields) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(getQuotedName(table)).append(" UPDATE ");
        for ( Map.Entry<String, Object> e : for_update_data.entrySet()) {
            ClickHouseColumn f = ClickHouseUtil.getField(columns, e.getKey());
            if (f == null || f.isPrimaryKey() || judgeFields.contains(f.getName())) {
                continue;
            }
            if (types.size() > 0 ){
                sql.append(", ");
            }
            sql.append(f.getBinding()).append("=?");
            types.add(f.getSqlType());
        }
        return sql;
    }

    /**
     * All columns passed in are bound for every row, in createInsert order. Each value goes
     * through the column data type's narrow rather than toSqlParam. Unlike insert(), no
     * default-value substitution is done for nulls here.
     */
    public List<Response> batchInsert(String table, List<Map<String, Object>> for_insert, List<ClickHouseColumn> columns) {
        if (for_insert == null || for_insert.isEmpty()){
            return new ArrayList<Response>();
        }
        String sql = createInsert(table, columns);
        List<Integer> types = new ArrayList<Integer>(columns.size());
        for (ClickHouseColumn column : columns) {
            types.add(column.getSqlType());
        }
        List<List<Object>> values = new ArrayList<List<Object>>(for_insert.size());

        for (Map<String, Object> map : for_insert){
            List<Object> vs = new ArrayList<Object>(columns.size());
            for (ClickHouseColumn column : columns) {
                vs.add(column.getDataType().narrow(map.get(column.getName())));
            }
            values.add(vs);
        }
        DbUtil.executeBatch(getConnection(), sql, values, types);

        List<Response> responseList = new ArrayList<Response>(for_insert.size());
        for (Map<String, Object> data : for_insert) {
            // Each inserted map is tagged "$action" INSERT, so callers can read the outcome from
            // the data as well as from the responses.
            data.put("$action", SaveDataType.INSERT);
            responseList.add(new Response(null, SaveDataType.INSERT, null));
        }
        return responseList;
    }
}
