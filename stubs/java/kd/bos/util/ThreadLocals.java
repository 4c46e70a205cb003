/*
 * Stand-in for the outside platform: releases the per-thread scratch state the platform keeps for a thread.
 * Here that is the xdb cache scope (kd.bos.xdb.cache.CacheContext); the request and operation contexts stay,
 * since the thread goes on working for its account.
 */
package kd.bos.util;

import kd.bos.xdb.cache.CacheContext;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    public static void release() {
        CacheContext.remove();
    }
}
