/*
 * Carries archive change tasks through a watched value. fireChangeTask builds a key from the
 * current request context and writes it under a fixed watcher name. Each listener registered
 * through registerChangeTaskListener is then called with the tenant and account parsed from the
 * new value.
 */
package kd.bos.archive.changetask;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveChangeTaskNotifier extends ZKWatchValueNotifier {

    private static final String ARCHIVE_TASK_CHANGE_WATCHER = "archive.task.change.watcher";

    private static final String FIRE_ARCHIVE_TASK_CHANGE_LOCK_KEY = "/archive/fire_change_task";

    public static void registerChangeTaskListener(ArchiveChangeTaskListener l) {
        ConfigurationChangeListener listener = new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    ArchiveChangeTaskInfo ai = ArchiveChangeTaskListener.fromKey((String) newValue);
                    l.onReceiveChangeTask(ai);
                } catch (Throwable e) {
                    // Any throwable from parsing the key or from the listener is rethrown wrapped,
                    // so onChange never throws a checked exception.
                    throw ExceptionUtil.wrap(e);
                }
            }
        };
        observeChange(ARCHIVE_TASK_CHANGE_WATCHER, listener);
    }

    public static void fireChangeTask(String recordName) {
        String value = ArchiveChangeTaskListener.currentKey(recordName);
        log.info("fireChangeTask " + recordName + " " + value);
        // Both the lock path and the watcher key are constants, so firing and listening instances
        // always agree on them.
        fireLimit(FIRE_ARCHIVE_TASK_CHANGE_LOCK_KEY, ARCHIVE_TASK_CHANGE_WATCHER, value);
    }



}
