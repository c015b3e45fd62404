/*
 * Opens pooled ClickHouse JDBC connections from a connector configuration record and hands them
 * out as ClickHouseWrapper objects. create builds a JDBC URL from the record, then gets a Hikari
 * pool from a static map. The pool is keyed by URL, user, password and the raw attr9 text, and is
 * built on first use or after it closes. The query, metadata, test and action methods cast the
 * given wrapper to ClickHouseWrapper and delegate to it, so they need a wrapper made by create.
 */
package kd.isc.iscb.platform.ck.core.connector;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseUtil;
import kd.isc.iscb.platform.ck.clickhouse.ClickHouseWrapper;
import kd.isc.iscb.platform.ck.clickhouse.functions.ClickHouseClientToolKit;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

public class ClickHouseConnectionFactory implements ConnectionFactory {
    /**
     * Static, so all factory instances share these pools. Entries are overwritten only when
     * missing or closed and are never removed here.
     */
    private static final Map<String, HikariDataSource> dataSourceMap = new ConcurrentHashMap<>();

    static {
        // Runs once at class load and registers the ClickHouse toolkit with the script engine
        // before any connection is made.
        Script.register(new ClickHouseClientToolKit());
    }

    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        // The cast throws ClassCastException for any wrapper that is not a ClickHouseWrapper; the
        // other delegating methods behave the same way.
        return ClickHouseUtil.queryClickHouseReader((ClickHouseWrapper) cn, entity, requires, filter, orderBy);
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        return ((ClickHouseWrapper) cn).getMetaList();
    }
    @Override
    public boolean supportsBizBatchAction(ConnectionWrapper cn) {
        return true;
    }
    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        String url = getURL(cfg);
        final String user = cfg.getString("user");
        final String password = cfg.getString("password");
        try {
            // Each call borrows a fresh connection from the shared pool. An SQLException from
            // building the pool or borrowing is rethrown as a connection failure carrying the
            // record's name and number.
            HikariDataSource dataSource = getHikariDataSource(url, user, password, cfg);
            return new ClickHouseWrapper(dataSource.getConnection(), this, cfg);
        } catch (SQLException e) {
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.CONNECTION_FAILURE.create(e, name, number, e.getMessage());
        }
    }

    /**
     * Synchronized on this instance so the get, the closed check and the put happen as one step
     * for callers of the same factory.
     */
    private synchronized HikariDataSource getHikariDataSource(String url, String user, String password, DynamicObject cfg) {
        String cacheKey = getCacheKey(url, user, password, cfg);
        HikariDataSource dataSource = dataSourceMap.get(cacheKey);
        if (dataSource == null || dataSource.isClosed()) {
            dataSource = createDataSource(url, user, password, cfg);
            dataSourceMap.put(cacheKey, dataSource);
        }
        return dataSource;
    }

    private String getCacheKey(String url, String user, String password, DynamicObject cfg) {
        // Any change in the attr9 text, even spacing, gives a separate pool. A null attr9 becomes
        // the text "null" in the key.
        return url + ";" + user + ";" + password + ";" + cfg.get("attr9");
    }

    private HikariDataSource createDataSource(String url, String user, String password, DynamicObject cfg) {
        Properties dataSourceProps = new Properties();
        // Five minutes, passed as a string: 300 * 1000 ms for the timeouts, 300 s for the
        // server's max_execution_time.
        dataSourceProps.put("dataTransferTimeout", D.s(300 * 1000));
        dataSourceProps.put("max_execution_time", D.s(300));
        dataSourceProps.put("socket_timeout", D.s(300 * 1000));

        HikariConfig config = new HikariConfig();
        // These defaults hold only when attr9 has no pool-params entry.
        config.setMaximumPoolSize(20);
        config.setMinimumIdle(5);
        config.setConnectionTimeout(300 * 1000);
        config.setMaxLifetime(300 * 1000);
        String json = D.s(cfg.get("attr9"));
        if (json != null) {
            // attr9 must parse to a JSON object whose values are strings.
            Map<String, String> map = (Map<String, String>) Json.toObject(json);
            // Removed here so the pool settings are not also sent as driver properties.
            String clickHouseConnectionPoolParams = D.s(map.remove("#clickhouse_connection_pool_params"));
            if (clickHouseConnectionPoolParams != null) {
                Map<String, String> poolParams = (Map<String, String>) Script.parseJson(clickHouseConnectionPoolParams);
                Properties poolParamsProps = new Properties();
                poolParamsProps.putAll(poolParams);
                // Replacing config discards the pool size, timeout and lifetime set above. The
                // URL, credentials and properties set below still apply.
                config = new HikariConfig(poolParamsProps);
            }
            // Remaining attr9 entries go in after the defaults, so they can override the three
            // timeouts.
            dataSourceProps.putAll(map);
        }

        // Put after the attr9 merge so the record's user and password win over any given in attr9.
        dataSourceProps.put("user", user);
        dataSourceProps.put("password", password);

        config.setJdbcUrl(url);
        config.setUsername(user);
        config.setPassword(password);
        config.setDataSourceProperties(dataSourceProps);
        return new HikariDataSource(config);
    }

    protected String getURL(DynamicObject cfg) {
        String server = cfg.getString("server_ip");
        int port = cfg.getInt("server_port");
        String database = cfg.getString("sql_database");

        StringBuilder sb = new StringBuilder();
        sb.append("jdbc:clickhouse://").append(server).append(":").append(port).append("/").append(database);

        return sb.toString();
    }

    @Override
    public void test(ConnectionWrapper cn) {
        ((ClickHouseWrapper) cn).test();
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        return ((ClickHouseWrapper) cn).getEntityInfo(name);
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        // Only the type decides: "entity" in any case returns true, while metaFullname and cn are
        // ignored.
        return MetaType.ENTITY.name().equalsIgnoreCase(type);
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions,String proxy_user) {
        // proxy_user is not passed on.
        return ((ClickHouseWrapper) cn).doBizAction(entity, data, judgeFields, actions);
    }

    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
        // pk and proxy_user are not passed on; the wrapper gets only entity, batch, judgeFields
        // and action.
        return ((ClickHouseWrapper) cn).doBatchBizAction(entity, batch, judgeFields, action);
    }
}
