/*
 * Counts the sync archive move detail records of a task. get() returns the implementation class
 * itself, not this interface.
 */
package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveSyncMvrcdRepositoryImpl;

public interface ArchiveSyncMvrcdRepository {
    static ArchiveSyncMvrcdRepositoryImpl get() {
        return ArchiveSyncMvrcdRepositoryImpl.instance;
    }

    /**
     * 根据任务ID，统计同步归档明细记录个数
     *
     * @param taskId 任务ID
     * @return 同步归档明细记录个数
     */
    long countSyncMvrcdByTaskId(long taskId);
}
