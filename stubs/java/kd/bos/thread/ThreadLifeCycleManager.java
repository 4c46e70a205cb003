/*
 * Stand-in for the outside platform: the life cycle of work run on a thread. The wrapped runnable runs, then
 * the thread's request and operation contexts are put back as they were before it (a new thread has none) and
 * its scratch state is released, so nothing of the work stays on a pooled thread. It does not carry the
 * caller's context: the work sets the one it needs.
 */
package kd.bos.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;

public final class ThreadLifeCycleManager {
    private ThreadLifeCycleManager() {
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            RequestContext rc = RequestContext.get();
            OperationContext oc = OperationContext.get();
            try {
                runnable.run();
            } finally {
                ThreadLocals.release();
                RequestContext.set(rc);
                OperationContext.set(oc);
            }
        };
    }
}
