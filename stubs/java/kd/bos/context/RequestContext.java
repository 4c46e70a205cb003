/*
 * Stand-in for the outside platform: the request context bound to the current thread (tenant, account and
 * current user). Contexts are not inherited by new threads; the thread helpers that say so carry them.
 */
package kd.bos.context;

import kd.bos.util.PlatformSettings;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private long currUserId;

    private RequestContext() {
    }

    /**
     * The context bound to the current thread, or null when none is.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * A new context whose user is the configured one (setting {@code user.id}); tenant and account are set by
     * the caller. With {@code setCurrent} it is also bound to the current thread.
     */
    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        rc.currUserId = Long.parseLong(PlatformSettings.get("user.id", "0").trim());
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }

    /**
     * Binds a copy of {@code rc} to the current thread and returns that copy; null unbinds.
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? null : rc.copy();
        set(copy);
        return copy;
    }

    /** Binds {@code rc} itself to the current thread; null unbinds. Used by the stand-ins. */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.currUserId = currUserId;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    @Override
    public String toString() {
        return "RequestContext[tenantId=" + tenantId + ", accountId=" + accountId + ", userId=" + currUserId + "]";
    }
}
