/*
 * Stand-in for the outside platform: the shared pool for one-off background work, a JDK cached pool of daemon
 * threads. The work runs asynchronously, on a thread named after it while it runs, under a copy of the
 * submitting thread's request context (the callers hand it account work, such as change-task notices, without
 * setting a context themselves); a failure is logged; the pool thread is left without a context afterwards.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadPools.class);
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-threadpools-" + THREAD_NUMBER.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable runnable) {
        RequestContext rc = RequestContext.get();
        RequestContext carried = rc == null ? null : rc.copy();
        POOL.execute(() -> {
            Thread thread = Thread.currentThread();
            String poolName = thread.getName();
            thread.setName(name);
            RequestContext.copyAndSet(carried);
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                LOG.error("Background work " + name + " failed", e);
            } finally {
                RequestContext.set(null);
                thread.setName(poolName);
            }
        });
    }
}
