/*
 * Defines the callback for task-pause changes and the string format used to carry them: tenant,
 * account, table, paused flag and a global id, joined with '#'.
 */
package kd.bos.archive.taskpaused;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

public interface ArchiveTaskPausedListener {

	/**
	 * 收到任务暂停变化的通知时回调
	 */
	void onReceiveChangeTableMV(ArchiveTaskPausedInfo info);

	static String currentKey(String tableName, boolean paused) {
		RequestContextInfo rci = RequestContextInfo.get();
		return rci.getTenantId() + "#" + rci.getAccountId() + "#" + tableName + "#" + paused + "#"
				+ DB.genGlobalLongId();
	}

	/**
	 * Expects the five segments in the order that currentKey writes them.
	 */
	static ArchiveTaskPausedInfo fromKey(String key) {
		String[] segs = key.split("#");
		return new ArchiveTaskPausedInfo(segs[0], segs[1], segs[2], Boolean.parseBoolean(segs[3]), segs[4]);
	}
}
