/*
 * Runs submitted Callable and Runnable jobs on a fixed-size ThreadPoolExecutor whose daemon worker
 * threads are named from a name, a table and a running counter. The constructors check the sizes.
 * start() then prestarts up to minThreads workers, and stop() or close() ends the pool at once,
 * after which start() throws. setName and setTable should come before threads are created, because
 * each name is fixed when its thread is made.
 */
package kd.bos.archive.service.parallel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.archive.service.config.ArchiveServiceConfig;

public class ArchiveThreadPool implements AutoCloseable {
    private final ThreadPoolExecutor _executor;
    private final ThreadGroup _group = new ThreadGroup("Archive-ParallelThread");
    private int _minThreads;
    private String _name;
    private String _table;
    private AtomicInteger seq = new AtomicInteger();

    public ArchiveThreadPool() {
        // Example: a configured 4 gives a maximum of 16 and 4 prestarted threads, while 32 gives
        // 32 and 8. The maximum is at least 16 and the minimum at most 8, so the size check always
        // passes.
        this(Math.max(16, ArchiveServiceConfig.getParallelThreads()), Math.min(8, ArchiveServiceConfig.getParallelThreads()));
    }

    public ArchiveThreadPool(final int maxThreads, final int minThreads) {
        this(maxThreads, minThreads, new LinkedBlockingQueue<>());
    }

    public ArchiveThreadPool(final int maxThreads, final int minThreads, final BlockingQueue<Runnable> q) {
        // Core and maximum sizes are both maxThreads, so the pool never grows past that count;
        // with the default unbounded queue, extra tasks wait rather than being rejected.
        this(new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS, q), minThreads);
    }

    private final Thread newThread(final Runnable job) {
        final Thread thread = new Thread(this._group, job);
        thread.setDaemon(true);
        // _name and _table are read as each thread is created, so unset values appear as "null"
        // and a later setter call only renames threads made afterwards.
        thread.setName(_name + "-" + _table + "-" + seq.incrementAndGet());
        return thread;
    }

    private ArchiveThreadPool(final ThreadPoolExecutor executor, final int minThreads) {
        final int maxThreads = executor.getMaximumPoolSize();
        if (maxThreads < minThreads) {
            executor.shutdownNow();
            throw new IllegalArgumentException("max threads (" + maxThreads + ") cannot be less than min threads (" + minThreads + ")");
        }
        this._executor = executor;
        this._executor.setThreadFactory(this::newThread);
        this._minThreads = minThreads;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return this._executor.submit(task);
    }

    public Future<?> submit(Runnable task) {
        return this._executor.submit(task);
    }

    public void shutdown() {
        this._executor.shutdown();
    }

    public boolean isTerminated() {
        return this._executor.isTerminated();
    }

    public int getMaximumPoolSize() {
        return this._executor.getMaximumPoolSize();
    }

    public void start() {
        if (!this._executor.isShutdown()) {
            for (int i = 0; i < this._minThreads; ++i) {
                // Each call starts one idle core thread if fewer than the core size exist;
                // minThreads never exceeds that size.
                this._executor.prestartCoreThread();
            }
            return;
        }
        throw new IllegalStateException("This thread pool is not restartable");
    }

    public void stop() {
        // shutdownNow interrupts running tasks and drops queued ones; close() delegates here for
        // try-with-resources.
        this._executor.shutdownNow();
    }

    public void setTable(String table) {
        this._table = table;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Override
    public void close() {
        this.stop();
    }
}
