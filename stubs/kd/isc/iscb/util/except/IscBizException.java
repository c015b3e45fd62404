// Stand-in for the platform's business exception.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(Throwable cause) {
        super(cause);
    }
}
