// Stand-in for the platform's request context: one account, whose id is the system property
// "accountId" (default 0).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getAccountId() {
        return System.getProperty("accountId", "0");
    }
}
