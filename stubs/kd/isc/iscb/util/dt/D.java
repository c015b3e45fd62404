// Stand-in for the platform's value shortcuts.
package kd.isc.iscb.util.dt;

public class D {

    /** Null stays null; else the trimmed text, with "" as null. */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /** Null gives 0. */
    public static int i(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().trim());
    }

    /** True for Boolean.TRUE, a non-zero number, and "true", "yes", "y" or "1" in any case. */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = s(value);
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1"));
    }
}
