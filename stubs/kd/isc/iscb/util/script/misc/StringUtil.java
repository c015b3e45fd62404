// Stand-in for the platform's string helpers.
package kd.isc.iscb.util.script.misc;

import java.util.Collection;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Collection<String> parts, String separator) {
        return String.join(separator, parts);
    }
}
