// Stand-in for the platform's query result limit.
package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.except.IscBizException;

public class QueryList {
    private static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;

    public static void checkTotalBytes(long totalBytes) {
        if (totalBytes > MAX_TOTAL_BYTES) {
            throw new IscBizException("Query result exceeds " + MAX_TOTAL_BYTES + " bytes.");
        }
    }
}
