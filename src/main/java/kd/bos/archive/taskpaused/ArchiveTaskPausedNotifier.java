/*
 * Spreads task-pause changes through a watched value. fireTaskPaused writes an encoded key under a
 * watcher name, and each listener registered through registTaskPausedListener decodes the new
 * value and passes it to its callback.
 */
package kd.bos.archive.taskpaused;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveTaskPausedNotifier extends ZKWatchValueNotifier {

	private static final String ARCHIVE_TASK_PAUSED_WATCHER = "archive.task.paused.watcher";
	private static final String FIRE_TASK_PAUSED_LOCK_KEY = "/archive/fire_task_paused";

	/**
	 * 注册任务暂停变化的监听
	 */
	public static void registTaskPausedListener(ArchiveTaskPausedListener l) {
		ConfigurationChangeListener listener = new ConfigurationChangeListener() {

			@Override
			public void onChange(Object key, Object newValue) {
				// Any failure while decoding or in the callback is rethrown as a wrapped exception
				// instead of being swallowed.
				try {
					ArchiveTaskPausedInfo ti = ArchiveTaskPausedListener.fromKey((String) newValue);
					l.onReceiveChangeTableMV(ti);
				} catch (Throwable e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		};
		observeChange(ARCHIVE_TASK_PAUSED_WATCHER, listener);
	}
	
	/**
	 * 任务暂停状态变化时进行通知
	 */
	public static void fireTaskPaused(String tableName, boolean paused) {
		// The value carries a fresh global id so watchers see a change on every fire, even for the
		// same table and state.
		String value = ArchiveTaskPausedListener.currentKey(tableName, paused);
		log.info("fireLimitTablePaused " + tableName + " " + value);
		// The value is written through fireLimit under the lock key, on the same watcher name that
		// registTaskPausedListener observes.
		fireLimit(FIRE_TASK_PAUSED_LOCK_KEY, ARCHIVE_TASK_PAUSED_WATCHER, value);
	}
}
