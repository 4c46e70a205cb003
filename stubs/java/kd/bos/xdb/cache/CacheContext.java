/*
 * Stand-in for the outside platform: the sharding layer's cache context of the current thread. The stand-in
 * caches no sharding data, so an executor cache only marks a scope on the thread (scopes nest).
 */
package kd.bos.xdb.cache;

public final class CacheContext {
    private static final ThreadLocal<CacheContext> CURRENT = ThreadLocal.withInitial(CacheContext::new);

    private int openScopes;

    private CacheContext() {
    }

    public static CacheContext get() {
        return CURRENT.get();
    }

    /** Drops the current thread's context with its scopes (kd.bos.util.ThreadLocals.release). */
    public static void remove() {
        CURRENT.remove();
    }

    public Cache createExecutorCache() {
        openScopes++;
        return () -> {
            if (openScopes > 0) {
                openScopes--;
            }
        };
    }
}
