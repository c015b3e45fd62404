// Stand-in for the platform's part, as one short start: fills a data-source config from
// name=value arguments (server_ip, server_port, sql_database, user, password, attr9, and
// optionally table), creates the connector's factory and runs create, test, getMetaList and, for
// the table, getEntityInfo and query.
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.ck.core.connector.ClickHouseConnectionFactory;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectorHost {

    public static void main(String[] args) {
        DynamicObject cfg = new DynamicObject();
        cfg.set("attr9", "{\"compress\":\"false\"}");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            cfg.set(arg.substring(0, eq), arg.substring(eq + 1));
        }
        String table = cfg.getString("table");
        ConnectionFactory factory = new ClickHouseConnectionFactory();
        ConnectionWrapper cn;
        try {
            cn = factory.create(cfg);
        } catch (RuntimeException e) {
            System.err.println("Connection failed: " + e.getMessage());
            System.exit(1);
            return;
        }
        try {
            factory.test(cn);
            System.out.println("Entities: " + new TreeSet<String>(factory.getMetaList(cn).keySet()));
            if (table != null) {
                Map<String, Object> requires = new HashMap<String, Object>();
                List<Map<String, Object>> properties = (List<Map<String, Object>>) factory.getEntityInfo(cn, table).get(0).get("properties");
                for (Map<String, Object> p : properties) {
                    System.out.println("Property " + p.get("index") + ": " + p.get("name") + " " + p.get("data_type")
                            + (Boolean.TRUE.equals(p.get("is_primary_key")) ? " (primary key)" : ""));
                    requires.put((String) p.get("name"), null);
                }
                ObjectReader<Map<String, Object>> rows = factory.query(cn, table, requires,
                        new ArrayList<Map<String, Object>>(), Collections.<Map<String, String>>emptyList());
                try {
                    for (Map<String, Object> row = rows.read(); row != null; row = rows.read()) {
                        System.out.println("Row: " + row);
                    }
                } finally {
                    rows.close();
                }
            }
        } finally {
            cn.close();
        }
    }
}
