// Stand-in for the platform's missing-fields error.
package kd.isc.iscb.util.db;

import kd.isc.iscb.util.except.IscBizException;

public class FieldsNotFoundException extends IscBizException {

    public FieldsNotFoundException(String message) {
        super(message);
    }
}
