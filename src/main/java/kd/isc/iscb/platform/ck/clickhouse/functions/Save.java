/*
 * Script function that saves one row (a map) or many rows (a list of maps) into a ClickHouse
 * table, comparing existing data by caller-given field names. It checks the data source and reads
 * the table's columns. It then puts the field-name list under the key "$" and calls the wrapper's
 * save or batchSave.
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
 * 保存ClickHouse的数据函数
 * 入参：ClickHouse类型的数据源、表名、需要保存的数据、用来保存的对比字段名称
 */
public class Save implements NativeFunction {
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
        Object saveData = args[2];
        // The fourth argument is cast without a check and must be a list of field names used for
        // the comparison.
        List<String> judgeFields = (List<String>) args[3];
        Map<String, List<String>> buildJudgeFields = new HashMap<>();
        // The wrapper expects comparison fields as a map, and only the "$" entry is set here.
        buildJudgeFields.put("$", judgeFields);
        if (saveData instanceof Map) {
            wrapper.save(table, columns, (Map<String, Object>) saveData, buildJudgeFields);
            // Both branches return 1 whatever the wrapper did, because the results of save and
            // batchSave are not read.
            return 1;
        } else if (saveData instanceof Collection) {
            List<Map<String, Object>> datas = (List<Map<String, Object>>) saveData;
            wrapper.batchSave(table, datas, columns, buildJudgeFields);
            return 1;
        }
        // Null or any type that is neither a Map nor a Collection ends in this error, with the
        // input shown as JSON.
        throw new IscBizException(
                ResManager.loadKDString("输入的数据不合法：%s", "Insert_1", "isc-iscb-connector-clickhouse", Json.toString(saveData)));

    }

    @Override
    public String name() {
        return "save";
    }
}
