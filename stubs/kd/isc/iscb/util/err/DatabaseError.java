// Stand-in for the platform's database error codes.
package kd.isc.iscb.util.err;

import kd.isc.iscb.util.except.IscBizException;

public enum DatabaseError {
    RESULT_SET_READ_FAILURE, SQL_INSERT_FAILURE, META_QUERY_FAILURE;

    public IscBizException wrap(Throwable cause) {
        IscBizException e = new IscBizException(name() + ": " + cause.getMessage());
        e.initCause(cause);
        return e;
    }
}
