/*
 * Stand-in for the outside platform: a named lock, shared by every DLock of the same name in this JVM (the
 * platform's is cluster-wide; here the JVM is the cluster).
 * - create(name): not reentrant. The holder is the DLock object that took it, and any thread may release it
 *   through that object; a second lock attempt while it is held fails, even through the same object.
 * - createReentrant(name[, owner]): reentrant per thread, like ReentrantLock; holds are counted.
 * unlock() gives back one hold of this object, close() every hold of this object; both do nothing when this
 * object holds none.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public final class DLock implements AutoCloseable {
    /** Held names and their state; guarded by itself. */
    private static final Map<String, Held> HELD = new HashMap<>();

    private final String name;
    private final String owner;
    private final boolean reentrant;
    /** Holds taken through this object; guarded by HELD. */
    private int holds;

    private static final class Held {
        Object holder;
        int count;
    }

    private DLock(String name, String owner, boolean reentrant) {
        this.name = name;
        this.owner = owner;
        this.reentrant = reentrant;
    }

    public static DLock create(String name) {
        return new DLock(name, null, false);
    }

    public static DLock createReentrant(String name) {
        return new DLock(name, null, true);
    }

    /** {@code owner} only names who takes the lock (it shows in toString). */
    public static DLock createReentrant(String name, String owner) {
        return new DLock(name, owner, true);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            return acquire();
        }
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0, waitMillis);
        synchronized (HELD) {
            while (!acquire()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Waits until the lock is taken. */
    public void lock() {
        synchronized (HELD) {
            boolean interrupted = false;
            while (!acquire()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            release(Math.min(holds, 1));
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            release(holds);
        }
    }

    /** Caller holds the HELD monitor. */
    private boolean acquire() {
        Object me = reentrant ? Thread.currentThread() : this;
        Held held = HELD.get(name);
        if (held == null) {
            held = new Held();
            held.holder = me;
            HELD.put(name, held);
        } else if (!reentrant || held.holder != me) {
            return false;
        }
        held.count++;
        holds++;
        return true;
    }

    /** Caller holds the HELD monitor. */
    private void release(int n) {
        if (n <= 0) {
            return;
        }
        Held held = HELD.get(name);
        holds -= n;
        if (held == null) {
            return;
        }
        held.count -= n;
        if (held.count <= 0) {
            HELD.remove(name);
            HELD.notifyAll();
        }
    }

    @Override
    public String toString() {
        return "DLock[" + name + (owner == null ? "" : ", owner=" + owner) + (reentrant ? ", reentrant" : "") + "]";
    }
}
