// Stand-in of the platform's request context: the current user and org of this process.
package kd.bos.context;

public class RequestContext {
    /**
     * Shared by every thread in this stub; the platform keeps one context per request.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private final long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return "user" + currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The address of the client's web root; no web server here. */
    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
