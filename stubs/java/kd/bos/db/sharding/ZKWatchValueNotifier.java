/*
 * Stand-in for the outside platform: cluster notices through watched values. Here a fired value reaches every
 * listener of its watcher registered in this JVM, one notice after another on a notice thread of its own, as
 * watch events arrive apart from the thread that fired them.
 */
package kd.bos.db.sharding;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;

public class ZKWatchValueNotifier {
    protected static final Log log = LogFactory.getLog(ZKWatchValueNotifier.class);

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final ExecutorService NOTICES = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "zk-watch-notices");
        thread.setDaemon(true);
        return thread;
    });

    /** Calls {@code listener.onChange(watcherName, value)} for each value fired on the watcher from now on. */
    protected static void observeChange(String watcherName, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(watcherName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Publishes a value to the watcher's listeners. The lock key serialises the publishers of a cluster; the one
     * notice thread of this JVM already does.
     */
    protected static void fireLimit(String lockKey, String watcherName, String value) {
        NOTICES.execute(() -> {
            for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(watcherName, Collections.emptyList())) {
                try {
                    listener.onChange(watcherName, value);
                } catch (RuntimeException e) {
                    log.error("watcher " + watcherName + ": a listener failed on " + value, e);
                }
            }
        });
    }
}
