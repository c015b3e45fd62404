/*
 * Collects the ClickHouse script functions into one toolkit by registering an instance of each in
 * the constructor: insert, update, save, delete, query and reader. Scripts then call each by the
 * string its name() returns.
 */
package kd.isc.iscb.platform.ck.clickhouse.functions;

import kd.isc.iscb.util.script.core.AbstractToolKit;

public class ClickHouseClientToolKit extends AbstractToolKit {

    public ClickHouseClientToolKit() {

        //插入单行或多行数据
        register(new Insert());

        //更新单行或多行数据
        register(new Update());

        //保存单行或多行数据
        register(new Save());

        //删除单行或多行数据
        register(new Delete());

        //查询
        register(new Query());

        //数据获取流
        register(new Reader());
    }

    @Override
    public boolean isFor(Object object) {
        return false;
    }
}
