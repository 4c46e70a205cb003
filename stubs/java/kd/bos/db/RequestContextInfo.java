/*
 * Stand-in for the outside platform: the database layer's view of the request context, the (tenant, account)
 * of the current thread. It reads and binds kd.bos.context.RequestContext, so both always agree.
 */
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * The (tenant, account) of the current thread; throws IllegalStateException when no context is bound.
     */
    public static RequestContextInfo get() {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            throw new IllegalStateException("No request context is bound to thread " + Thread.currentThread().getName());
        }
        return new RequestContextInfo(rc.getTenantId(), rc.getAccountId());
    }

    /**
     * The platform request context of the current thread (a kd.bos.context.RequestContext), or null.
     */
    public static Object getRequestContext() {
        return RequestContext.get();
    }

    /**
     * Binds a request context for this tenant and account (with the configured user) to the current thread;
     * closing the returned handle binds the previous context again (or none).
     */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext rc = RequestContext.create(false);
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        RequestContext.set(rc);
        return () -> RequestContext.set(previous);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return tenantId + "#" + accountId;
    }
}
