// Stand-in for the platform's JSON helper, handing on to fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;

public class Json {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }

    public static Object toObject(String json) {
        return JSON.parse(json);
    }
}
