/*
 * Script function that inserts one row (a map) or many rows (a list of maps) into a ClickHouse
 * table. After checking that the first argument is a ClickHouse data source, it loads the table's
 * column list through ClickHouseUtil. It then passes that list with the data to the wrapper's
 * insert or batchInsert.
 */
package kd.isc.iscb.platform.ck.clickhouse.functions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseUtil;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseWrapper;
import kd.isc.iscb.platform.ck.clickhouse.db.ClickHouseColumn;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 插入数据的函数
 * 入参：ClickHouse类型的数据源、表名、需要插入的数据
 */
public class Insert implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object cn = args[0];
        // Rejecting other data sources here keeps the cast to ClickHouseWrapper below from failing
        // with a ClassCastException.
        if (!(cn instanceof ClickHouseWrapper)) {
            throw new IscBizException(ResManager.loadKDString("使用的数据源非ClickHouse数据源，无法使用ClickHouse专用函数。", "Insert_0",
                    "isc-iscb-connector-clickhouse"));
        }
        String table = D.s(args[1]);
        ClickHouseWrapper wrapper = (ClickHouseWrapper) cn;
        List<ClickHouseColumn> columns = ClickHouseUtil.buildFieldList(wrapper, table);
        Object insertData = args[2];
        if (insertData instanceof Map) {
            return wrapper.insert(table, columns, (Map<String, Object>) insertData);
        } else if (insertData instanceof Collection) {
            List<Map<String, Object>> datas = (List<Map<String, Object>>) insertData;
            // The batch branch returns the size of the list batchInsert gives back, and the
            // single-row branch returns insert's result unchanged.
            return wrapper.batchInsert(table, datas, columns).size();
        }
        // Null or any type other than Map or Collection falls through to this error, which shows
        // the input as JSON.
        throw new IscBizException(
                ResManager.loadKDString("输入的数据不合法：%s", "Insert_1", "isc-iscb-connector-clickhouse", Json.toString(insertData)));

    }

    @Override
    public String name() {
        return "insert";
    }
}
