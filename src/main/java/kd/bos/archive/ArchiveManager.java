package kd.bos.archive;

import java.util.List;

import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;

/**
 * 归档指令接口
 */
public interface ArchiveManager {

	/**
	 * Every call returns the same ArchiveManagerImpl.INSTANCE object.
	 */
	static ArchiveManager get() {
		return ArchiveManagerImpl.INSTANCE;
	}

	/**
	 * Pauses or resumes archiving of a table on every node.
	 */
	void notifyTaskPaused(boolean paused, String tableName);

	/**
	 * Whether the last task of the archive config has ended.
	 */
	boolean checkConfigEnd(long configId);

	/**
	 * Whether the last task of the schedule has ended.
	 */
	boolean checkScheduleEnd(long scheduleId);

	List<ArchiveEntityEntity> loadArchiveEntityrcdList();

	List<ArchiveDatabaseEntity> loadESArchiveDatabaseList();

	/**
	 * Queues the restore of the given bills of an archive entity; returns the task id.
	 */
	long addArchiveReverseTask(long entityId, List<Object> billList);

	/**
	 * Queues the restore of every bill of an archive entity; returns the task id.
	 */
	long addArchiveReverseTask(long entityId) throws Exception;

	/**
	 * Queues the restore of the bills moved under a cross info.
	 */
	void addArchiveReverseTaskByBatchNo(long crossInfoId) throws Exception;

	/**
	 * Whether the archive task with this id has ended.
	 */
	boolean checkTaskEnd(long taskId);
}
