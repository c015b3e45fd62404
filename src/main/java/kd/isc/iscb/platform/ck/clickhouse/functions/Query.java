/*
 * Script function that runs a SQL statement with ? placeholders on a ClickHouse connection and
 * returns every row as a map in a list. Placeholder values and their types are optional trailing
 * arguments. Rows are read one at a time while a running byte total is checked, and the reader is
 * closed however the loop ends.
 */
package kd.isc.iscb.platform.ck.clickhouse.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseWrapper;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 查询数据的函数
 * 入参：ClickHouse类型的数据源、执行的SQL语句、执行SQL语句的上下文值数组。
 * SQL说明：如果SQL语句中存在多个参数，用?替代入参。如：select * from 表名 where 字段1=? and 字段2=?。
 */
public class Query implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object cn = args[0];
        if (!(cn instanceof ClickHouseWrapper)) {
            throw new IscBizException(ResManager.loadKDString("使用的数据源非ClickHouse数据源，无法使用ClickHouse专用函数。", "Insert_0",
                    "isc-iscb-connector-clickhouse"));
        }
        // Arguments after the SQL are optional: with two arguments both lists are empty, and with
        // three only the values are given and the types stay empty.
        String sql = D.s(args[1]);
        //SQL的上下文值
        List<Object> values = args.length == 2 ? Collections.emptyList() : (List<Object>) args[2];
        //SQL的上下文值类型
        List<Integer> types = args.length <= 3 ? Collections.emptyList() : (List<Integer>) args[3];
        ObjectReader<DataRow> reader = DbUtil.executeQuery(((ClickHouseWrapper) cn).getConnection(), sql, values, types);
        try {
            long totalBytes = 0;
            List<Map<?, ?>> list = new ArrayList<Map<?, ?>>();
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                totalBytes += DbUtil.getObjectSize(item);
                // QueryList.checkTotalBytes sees the running total after every row, so any limit
                // it enforces applies during reading rather than after the whole list is built.
                QueryList.checkTotalBytes(totalBytes);
                list.add(item.toMap());
            }
            return list;
        } finally {
            // Closing in finally releases the reader even when a read or the size check throws.
            DbUtil.close(reader);
        }
    }

    @Override
    public String name() {
        return "query";
    }
}
