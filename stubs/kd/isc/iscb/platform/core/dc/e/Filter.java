// Stand-in for the platform's filter helper. The stand-in's mark of a left-out filter item is the
// value "#IGNORED_FILTER_ITEM#".
package kd.isc.iscb.platform.core.dc.e;

public class Filter {
    public static final String IGNORED = "#IGNORED_FILTER_ITEM#";

    public static boolean isIgnoredFilterItem(Object value) {
        return IGNORED.equals(value);
    }
}
