// Stand-in for the platform's connector error codes.
package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.util.except.IscBizException;

public enum ConnectorError {
    CONNECTION_FAILURE("Connecting to data source %s (%s) failed: %s");

    private final String text;

    ConnectorError(String text) {
        this.text = text;
    }

    public IscBizException create(Throwable cause, Object... args) {
        IscBizException e = new IscBizException(name() + ": " + String.format(text, args));
        e.initCause(cause);
        return e;
    }
}
