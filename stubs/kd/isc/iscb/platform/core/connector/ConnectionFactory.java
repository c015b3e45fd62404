// Stand-in for the platform's connector interface.
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.io.ObjectReader;

public interface ConnectionFactory {

    ConnectionWrapper create(DynamicObject cfg);

    void test(ConnectionWrapper cn);

    Map<String, MetaType> getMetaList(ConnectionWrapper cn);

    boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn);

    List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name);

    ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy);

    boolean supportsBizBatchAction(ConnectionWrapper cn);

    Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user);

    List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user);
}
