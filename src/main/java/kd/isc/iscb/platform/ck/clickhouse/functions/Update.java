/*
 * Script function that updates one row (a map) or many rows (a list of maps) in a ClickHouse
 * table, matched on caller-given field names. It checks the data source and reads the table's
 * columns through ClickHouseUtil. It then wraps the field names under the key "$" and calls the
 * wrapper's update or batchUpdate.
 */
package kd.isc.iscb.platform.ck.clickhouse.functions;

import java.util.Collection;
import java.util.HashMap;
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
 * 更新ClickHouse的数据函数
 * 入参：ClickHouse类型的数据源、表名、需要更新的数据、用来更新的对比字段名称
 */
public class Update implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object cn = args[0];
        if (!(cn instanceof ClickHouseWrapper)) {
            throw new IscBizException(ResManager.loadKDString("使用的数据源非ClickHouse数据源，无法使用ClickHouse专用函数。", "Insert_0",
                    "isc-iscb-connector-clickhouse"));
        }
        String table = D.s(args[1]);
        ClickHouseWrapper wrapper = (ClickHouseWrapper) cn;
        List<ClickHouseColumn> columns = ClickHouseUtil.buildFieldList(wrapper, table);
        Object updateData = args[2];
        // The fourth argument is cast without a check and must be a list of field names whose
        // values pick out the rows to update.
        List<String> judgeFields = (List<String>) args[3];
        Map<String, List<String>> buildJudgeFields = new HashMap<>();
        // The wrapper takes comparison fields as a map, and only the "$" entry is filled here.
        buildJudgeFields.put("$", judgeFields);
        if (updateData instanceof Map) {
            return wrapper.update(table, columns, (Map<String, Object>) updateData, buildJudgeFields);
        } else if (updateData instanceof Collection) {
            List<Map<String, Object>> datas = (List<Map<String, Object>>) updateData;
            // For a batch the result is the size of the list batchUpdate returns, while a single
            // map returns update's result unchanged.
            return wrapper.batchUpdate(table, datas, columns, buildJudgeFields).size();
        }
        // Null or any type other than Map or Collection falls through to this error, which shows
        // the input as JSON.
        throw new IscBizException(
                ResManager.loadKDString("输入的数据不合法：%s", "Insert_1", "isc-iscb-connector-clickhouse", Json.toString(updateData)));

    }

    @Override
    public String name() {
        return "update";
    }
}
