/*
 * Builds parameterized ClickHouse select queries, runs them and streams the rows back as maps.
 * queryClickHouseReader turns a field-requirement map into the select list with createSelect, a
 * list of filter items into the where clause with createFilter, and sort items into the order by
 * clause with createOrderBy. While the where clause is built, bound values and their SQL types are
 * collected in two parallel lists that must grow together, one type per value, matching each ? in
 * order. Column metadata comes from buildFieldList, which keeps each table's column list in a
 * shared local memory cache per config id and account. The caller owns the returned reader and
 * must close it to release the statement and result set.
 */
package kd.isc.iscb.platform.ck.clickhouse;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.ck.clickhouse.db.ClickHouseColumn;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class ClickHouseUtil {

    private final static String COMPARE_NOT_LIKE = "not like";
    private final static String COMPARE_NOT_ENDS_WITH = "NOT_ENDS_WITH";//不以..结尾
    private final static String COMPARE_NOT_CONTAINS = "NOT_CONTAINS";//不包含
    private final static String COMPARE_NOT_STARTS_WITH = "NOT_STARTS_WITH";//不以...开头
    private final static String COMPARE_ENDS_WITH = "ENDS_WITH";//以...结尾
    private final static String COMPARE_CONTAINS = "CONTAINS";//包含
    private final static String COMPARE_STARTS_WITH = "STARTS_WITH";//以...开头
    private final static String COMPARE_IS_NOT_NULL = "IS_NOT_NULL";//不为空
    private final static String COMPARE_IS_NULL = "IS_NULL";//为空

    /**
     * Shared by every call to buildFieldList; keys combine table name, config id and account id,
     * and values are column lists.
     */
    private final static LocalMemoryCache cache;

    static
    {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(360000);
        info.setMaxMemSize(128);
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ClickHouseColumns", "bd", info);
    }

    private final static class ClickHouseObjectReader implements ObjectReader<Map<String, Object>> {

        /**
         * Holds one column per result-set position, in order, so list index i matches JDBC column
         * i+1.
         */
        private ArrayList<ClickHouseColumn> clickHouseColumnList = new ArrayList<>();
        private final ResultSet rs;
        private final Statement smt;

        private ClickHouseObjectReader(ResultSet rs, Statement smt, List<ClickHouseColumn> columns) {
            this.rs = rs;
            this.smt = smt;
            try {
                ResultSetMetaData meta = rs.getMetaData();
                int columnCount = meta.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    // Labels are looked up by column name, and any label with no matching column
                    // makes the constructor throw, which queryClickHouseReader then handles by
                    // closing the statement and result set.
                    String columnName = meta.getColumnLabel(i + 1);
                    ClickHouseColumn column = getField(columns, columnName);
                    if (column == null) {
                        throw new IscBizException( columnName + " is not exists");
                    }
                    this.clickHouseColumnList.add(column);
                }
            } catch (SQLException e) {
                throw new IscBizException(e);
            }
        }

        @Override
        public Map<String, Object> read() {
            try {
                // Returning null once the cursor is exhausted is how the reader signals end of
                // data.
                if (!rs.next())
                    return null;
                return buildHashMap(rs);
            } catch (Exception e) {
                throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
            }
        }

        private Map<String, Object> buildHashMap(ResultSet rs) {
            try {
                Map<String, Object> read = new HashMap<>();
                int i = 1;
                for (ClickHouseColumn column : clickHouseColumnList) {
                    // The post-increment keeps the JDBC position in step with the column list
                    // order built in the constructor.
                    Object value = rs.getObject(i++);
                    // Null values are left out of the map rather than stored as null, so a null
                    // column and an absent key read the same to callers.
                    if (value != null) {
                        DataType dataType = column.getDataType();
                        read.put(column.getName(), dataType.narrow(value));
                    }
                }
                return read;
            } catch (SQLException e) {
                throw new IscBizException(e);
            }
        }

        public int getTotalCount() {
            // Always -1, since rows are read one at a time and no total is computed.
            return -1;
        }

        public void close() {
            DbUtil.close(smt, rs);
        }
    }

    public static ClickHouseObjectReader queryClickHouseReader(ClickHouseWrapper wrapper, String tableName, Map<String, Object> requires, List<Map<String, Object>> filterList, List<Map<String, String>> orderBy) {
        // The marker is removed from the caller's map before createSelect runs, so it is never
        // emitted as a column; any non-null value turns on the Final suffix.
        Object final_only = requires.remove("#FINAL_ONLY");
        String select = createSelect(requires);
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<ClickHouseColumn> columns = buildFieldList(wrapper, tableName);
        String filters = createFilter(columns, filterList, types, values);
        String order_by = createOrderBy(orderBy);
        // For example "orders" becomes "orders Final ", which validateAndEscapeTableName accepts
        // through its optional Final suffix.
        if (final_only != null) tableName = tableName + " Final ";
        //构建查询语句
        String sql = getSqlStr(select, filters, order_by, tableName);
        Pair<ResultSet, Statement> resultSetStatementPair = DbUtil.executeQuery2(wrapper.getConnection(), sql, values, types, 300);
        ResultSet rs = resultSetStatementPair.getKey();
        Statement smt = resultSetStatementPair.getValue();
        try {
            // If the constructor throws, no reader exists to close the statement and result set,
            // so they are closed here before rethrowing.
            return new ClickHouseObjectReader(rs, smt, columns);
        } catch (Throwable e) {
            DbUtil.close(smt, rs);
            throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
        }
    }

    private static String getSqlStr(String select, String filter, String sort, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(select).append(" from ")
                .append(validateAndEscapeTableName(tableName));

        // An empty filter list yields an empty string, so the where clause is omitted and all rows
        // are selected.
        if (filter.length() > 0) {
            sb.append(" where ").append(filter);
        }
        if (sort.length() > 0) {
            sb.append(" order by ").append(sort);
        }
        return sb.toString();
    }

    // 表名验证
    private static String validateAndEscapeTableName(String tableName) {
        if (tableName == null) {
            throw new IllegalArgumentException("Table name cannot be null");
        }
        // 允许表名格式: schema.table 或 table，支持 "FINAL" 后缀
        if (!tableName.trim().matches("^[a-zA-Z_][a-zA-Z0-9_.]*(\\s+Final)?(\\s+)?$")) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        // 长度限制
        if (tableName.length() > 128) {
            throw new IllegalArgumentException("Table name too long: " + tableName);
        }
        // 保持原样，不进行转义
        return tableName;
    }

    private static String createOrderBy(List<Map<String, String>> orderBy) {
        StringBuilder sort = new StringBuilder();
        // Each entry supplies sort_field and sort_mode; entries are joined in list order, so the
        // first entry is the primary sort key.
        for (Map<String, String> o : orderBy) {
            if (sort.length() > 0) sort.append(", ");
            // 对字段名进行验证
            String sortField = validateAndEscapeField(o.get("sort_field"));
            // 对排序方向进行验证
            String sortOrder = validateSortOrder(o.get("sort_mode"));

            // For example {sort_field: "age", sort_mode: "desc"} appends "age DESC".
            sort.append(sortField).append(' ').append(sortOrder);
        }
        return sort.toString();
    }

    // 字段名验证
    private static String validateAndEscapeField(String field) {
        // A null field returns a single space instead of throwing.
        if (field == null) {
            return " ";
        }
        // 验证字段名是否符合标准命名规范
        if (!field.matches("^[a-zA-Z_][a-zA-Z0-9_.]*$")) {
            throw new IllegalArgumentException("Invalid field name: " + field);
        }
        // 长度限制
        if (field.length() > 128) {
            throw new IllegalArgumentException("Field name too long: " + field);
        }
        return field;
    }

    // 排序方向验证
    private static String validateSortOrder(String order) {
        if (order == null) {
            return " ";
        }
        // Case and surrounding spaces are ignored, so " desc" becomes "DESC".
        String upperOrder = order.toUpperCase().trim();
        if (!"ASC".equals(upperOrder) && !"DESC".equals(upperOrder)) {
            throw new IllegalArgumentException("Invalid sort order: " + order + ", only ASC or DESC allowed");
        }
        return upperOrder;
    }

    /**
     * Non-map values make their key a column; map values expand one level to parent.child columns,
     * and deeper maps are skipped. For example {"id":1, "org":{"name":"x", "sub":{...}}} gives
     * "id, org.name" in map iteration order, with duplicates written once.
     */
    public static String createSelect(Map<String, Object> requires) {
        StringBuilder select = new StringBuilder();
        Set<String> fieldSet = new HashSet<>();
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) value;
                for (Map.Entry<String, Object> o : map.entrySet()) {
                    if (o.getValue() instanceof Map) continue;
                    String f = o.getKey();
                    // 验证字段名防止SQL注入
                    String child_key = e.getKey() + '.' + f;

                    if (!fieldSet.contains(child_key)) {
                        // The comma is decided from fieldSet's size before the add below, so the
                        // first field gets no separator.
                        if (fieldSet.size() > 0) select.append(", ");
                        select.append(validateAndEscapeField(child_key));
                    }
                    fieldSet.add(child_key);
                }
            } else {
                String src = e.getKey();
                if (!fieldSet.contains(src)) {
                    if (fieldSet.size() > 0) select.append(", ");
                    select.append(validateAndEscapeField(src));
                }
                fieldSet.add(src);
            }
        }
        return select.toString();
    }

    /**
     * A null value yields an empty string; otherwise only a run of "(" or a run of ")" is
     * accepted, so "((" passes and "()" is rejected.
     */
    private static String trimBracket(Object value) {
        String s = D.s(value);
        if (s == null) {
            return "";
        }
        s = s.trim();
        if (!s.isEmpty()) {
            // 只允许括号字符
            if (!s.matches("^\\(*\\s*$") && !s.matches("^\\)*\\s*$")) {
                throw new IllegalArgumentException("Invalid bracket parameter: " + s);
            }
        }
        return s;
    }

    /**
     * Each item writes its left bracket, its condition, its right bracket and then the link to the
     * next item; the link is read from the current item, anything other than "OR" becomes AND, and
     * the last item's link is ignored.
     */
    private static String createFilter(List<ClickHouseColumn> columns, List<Map<String, Object>> filter_collection, List<Integer> types, List<Object> values) {
        StringBuilder filter = new StringBuilder();

        for (int i = 0; i < filter_collection.size(); i++) {

            Map<String, Object> obj = filter_collection.get(i);

            filter.append(trimBracket(obj.get("filter_left_bracket")));

            Object value = obj.get("filter_value");
            // An ignored item still writes a true condition so its brackets and the surrounding
            // links keep the expression valid.
            if (Filter.isIgnoredFilterItem(value)) {
                filter.append(" 1=1 ");
            } else {

                String filter_field = (String) obj.get("filter_column");

                // When filter_column matches no column, the item is written as a true condition,
                // like an ignored item, so its brackets and link stay well formed.
                ClickHouseColumn field = getField(columns, filter_field);
                if (field != null) {
                    // 对列名进行验证防止SQL注入
                    String validatedField = validateAndEscapeField(D.s(field.getBinding()));
                    filter.append(" ").append(validatedField).append(' ');
                    // A List value and a String starting with "[" parsed as a JSON array both
                    // become list comparisons; any other value gets a single placeholder.
                    if (value instanceof List) {
                        handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get("filter_compare")));
                    } else if (isArray(value)) {
                        List<?> list = JSON.parseObject(value.toString(), List.class);
                        handleListTypeParam(filter, values, field, list, types, D.s(obj.get("filter_compare")));
                    } else {
                        filterCompareHandle(filter, values, obj, field, value, types);
                    }
                } else {
                    filter.append(" 1=1 ");
                }
            }

            filter.append(trimBracket(obj.get("filter_right_bracket")));

            if (i < filter_collection.size() - 1) {
                filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
            }
        }
        // Trimming removes the leading space written before the first condition.
        return filter.toString().trim();
    }

    /**
     * Linear scan where the first name match wins; null means no match, which the reader
     * constructor treats as an error and createFilter writes as 1=1.
     */
    public static ClickHouseColumn getField(List<ClickHouseColumn> columns, String filter_field) {
        for (ClickHouseColumn column : columns) {
            if (column.getName().equals(filter_field)) {
                return column;
            }
        }
        return null;
    }

    private static void filterCompareHandle(StringBuilder filter, List<Object> values, Map<?, ?> obj, //
                                            ClickHouseColumn field, Object value, List<Integer> types) {
        value = ExprEvaluator.calc(value, null, null, null);
        String filter_compare = (String) obj.get("filter_compare");
        filter.append(' ');

        // A null filter_compare throws NullPointerException from this switch on a String.
        switch (filter_compare) {
            case COMPARE_STARTS_WITH:
                filter.append("like");
                // Like patterns wrap the value's string form directly instead of going through
                // toSqlParam; STARTS_WITH with "ab" binds "ab%".
                values.add(value + "%");
                types.add(field.getSqlType());
                break;
            case COMPARE_CONTAINS:
                filter.append("like");
                values.add("%" + value + "%");
                types.add(field.getSqlType());
                break;
            case COMPARE_ENDS_WITH:
                filter.append("like");
                values.add("%" + value);
                types.add(field.getSqlType());
                break;
            case COMPARE_NOT_STARTS_WITH:
                filter.append("not like");
                values.add(value + "%");
                types.add(field.getSqlType());
                break;
            case COMPARE_NOT_CONTAINS:
                filter.append("not like");
                values.add("%" + value + "%");
                types.add(field.getSqlType());
                break;
            case COMPARE_NOT_ENDS_WITH:
                filter.append("not like");
                values.add("%" + value);
                types.add(field.getSqlType());
                break;
            // The null checks return before the trailing placeholder, adding no value or type, so
            // the values and types lists stay aligned.
            case COMPARE_IS_NULL:
                filter.append("is null");
                return;
            case COMPARE_IS_NOT_NULL:
                filter.append("is not null");
                return;
            default:
                // 对比较运算符进行验证防止注入
                if (isValidBasicComparisonOperator(filter_compare)) {
                    filter.append(filter_compare);
                    values.add(field.toSqlParam(value));
                    types.add(field.getSqlType());
                } else {
                    throw new IllegalArgumentException("Invalid comparison operator: " + filter_compare);
                }
                break;
        }

        // Every case that reaches here added exactly one value and one type, matching this single
        // placeholder.
        filter.append(" ? ");
    }
    // 比较运算符验证
    private static boolean isValidBasicComparisonOperator(String operator) {
        String upperOp = operator.toUpperCase().trim();
        switch (upperOp) {
            case "=":
            case "!=":
            case "<>":
            case "<":
            case "<=":
            case ">":
            case ">=":
                return true;
            default:
                return false;
        }
    }
    private static boolean isValidListComparisonOperator(String operator) {
        if (operator == null) {
            return false;
        }
        // Runs of whitespace collapse to one space for the check only, so "not   in" is accepted
        // but appended unchanged.
        String upperOp = operator.toUpperCase().trim().replaceAll("\\s+", " ");
        switch (upperOp) {
            case "IN":
            case "NOT IN":
            case "GLOBAL IN":
            case "GLOBAL NOT IN":
                return true;
            default:
                // Basic operators are also accepted, so "=" with a two-element list produces "=
                // (?,?)".
                return isValidBasicComparisonOperator(upperOp);
        }
    }
    private static void handleListTypeParam(StringBuilder filter, List<Object> values, ClickHouseColumn field, List<?> list, List<Integer> types, String filter_compare) {
        // 对比较运算符进行验证防止注入
        if (!isValidListComparisonOperator(filter_compare)) {
            throw new IllegalArgumentException("Invalid comparison operator: " + filter_compare);
        }
        filter.append(filter_compare);
        filter.append(" (");
        // Each element adds one placeholder, one type and one value; an empty list yields "()"
        // with nothing bound.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) filter.append(',');
            filter.append('?');
            types.add(field.getSqlType());
            values.add(field.toSqlParam(list.get(i)));
        }
        filter.append(')');
    }

    private static boolean isArray(Object value) {
        // Only strings whose first character is "[" count, so leading whitespace makes the value a
        // scalar.
        return value instanceof String && value.toString().startsWith("[");
    }
    public static List<ClickHouseColumn> buildFieldList(ClickHouseWrapper cn, String table_name) {
        DynamicObject cfg = cn.getConfig();
        // A missing config puts the text "null" in the key; for example table "orders" with id 42
        // gives "orders.42@" followed by the account id.
        Object id = cfg == null ? "null" : cfg.get("id");
        String key = table_name + "." + id + '@' + RequestContext.get().getAccountId();
        List<ClickHouseColumn> columns = (List<ClickHouseColumn>) cache.get(key);
        // Two callers that miss at the same time each build the columns and put them, and the
        // later put replaces the earlier one.
        if (columns == null) {
            columns = cn.buildColumns(table_name);
            cache.put(key, columns);
        }
        return columns;
    }

}
