/*
 * Serializes archive table creation across processes with a reentrant distributed lock keyed by
 * table name. lockAndCall runs the callback inside that lock, and lock(key) returns an
 * AutoCloseable that unlocks when closed.
 */
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dlock.DLock;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.xdb.exception.ExceptionUtil;

public interface ArchiveLockCreateCall {

	void call() throws SQLException, SqlTranslateException;

	static void lockAndCall(String table, ArchiveLockCreateCall call) {
		String key = "/archive/create/" + table;
		try {
			AtomicBoolean created = new AtomicBoolean();
			for (;;) {
				lock(key, () -> {
					call.call();
					created.set(true);
					return null;
				});
				// The flag is set only after call completes without throwing.
				if (created.get()) {
					return;
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// Failures from the callback, the lock or the sleep are all rethrown through
			// ExceptionUtil.wrap.
			throw ExceptionUtil.wrap(e);
		}
	}

	static <T> T lock(String key, Handle<T> handle) throws Exception {
		// try-with-resources releases the lock even when handle throws.
		try (AutoCloseable ac = lock(key)) {
			return handle.handle();
		}
	}

	static AutoCloseable lock(String key) {
		DLock lock = DLock.createReentrant(key, "archive-manager");
		lock.lock();
		return (() -> lock.unlock());
	}

}
