/*
 * Stand-in for the outside platform: wraps work for another thread so that it runs under a copy of the request
 * context of the thread that wrapped it; afterwards the running thread's own context is bound again.
 */
package kd.bos.xdb.util;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

public final class Threads {
    private Threads() {
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        RequestContext carried = captured();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.copyAndSet(carried);
            try {
                runnable.run();
            } finally {
                RequestContext.set(previous);
            }
        };
    }

    public static <T> Callable<T> wrapCallable(Callable<T> callable) {
        RequestContext carried = captured();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.copyAndSet(carried);
            try {
                return callable.call();
            } finally {
                RequestContext.set(previous);
            }
        };
    }

    private static RequestContext captured() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.copy();
    }
}
