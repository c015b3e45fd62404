/*
 * Script function that runs a SQL statement with ? placeholders on a ClickHouse connection and
 * returns the open row reader instead of collecting the rows. Placeholder values and their types
 * are optional trailing arguments. The caller receives the reader and is left to read and close
 * it.
 */
package kd.isc.iscb.platform.ck.clickhouse.functions;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 获取数据读取流的函数
 * 入参：ClickHouse类型的数据源、执行的SQL语句、执行SQL语句的上下文值数组。
 * SQL说明：如果SQL语句中存在多个参数，用?替代入参。如：select * from 表名 where 字段1=? and 字段2=?。
 */
public class Reader implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object cn = args[0];
        if (!(cn instanceof ClickHouseWrapper)) {
            throw new IscBizException(ResManager.loadKDString("使用的数据源非ClickHouse数据源，无法使用ClickHouse专用函数。", "Insert_0",
                    "isc-iscb-connector-clickhouse"));
        }
        // With two arguments the value and type lists are empty, and with three only the values
        // are given.
        String sql = D.s(args[1]);
        //SQL的上下文值
        List<Object> values = args.length == 2 ? Collections.emptyList() : (List<Object>) args[2];
        //SQL的上下文值类型
        List<Integer> types = args.length <= 3 ? Collections.emptyList() : (List<Integer>) args[3];
        // Unlike query, no byte-size check runs here and this function does not close the reader.
        return DbUtil.executeQuery(((ClickHouseWrapper) cn).getConnection(), sql, values, types);
    }

    @Override
    public String name() {
        return "reader";
    }
}
