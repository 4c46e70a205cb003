/*
 * Stand-in for the outside platform: a key/value store shared by the nodes of a cluster; here by every store
 * of the same kind in this JVM, in memory. Keys are prefixed with the store's prefix; an entry expires when
 * its time to live has passed since it was last set.
 */
package kd.bos.xdb.eventbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class StoreBase {
    /** The memory of each kind of store, shared by its instances. */
    private static final Map<Class<?>, Map<String, Entry>> MEMORY = new ConcurrentHashMap<>();

    private final Map<String, Entry> entries;
    private final String prefix;
    private final long ttlNanos;

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    protected StoreBase(String prefix, int ttlSeconds) {
        this.entries = MEMORY.computeIfAbsent(getClass(), k -> new ConcurrentHashMap<>());
        this.prefix = prefix;
        this.ttlNanos = TimeUnit.SECONDS.toNanos(ttlSeconds);
    }

    /** The value, or null when the key is absent or expired. */
    public String get(String key) {
        String k = prefix + key;
        Entry e = entries.get(k);
        if (e == null) {
            return null;
        }
        if (System.nanoTime() - e.expiresAt >= 0) {
            entries.remove(k, e);
            return null;
        }
        return e.value;
    }

    public void set(String key, String value) {
        entries.put(prefix + key, new Entry(value, System.nanoTime() + ttlNanos));
    }

    public void remove(String key) {
        entries.remove(prefix + key);
    }
}
