package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveCrossMvrcdRepositoryImpl;

/**
 * The repository for cross-database move detail records. get() returns the shared implementation
 * instance.
 */
public interface ArchiveCrossMvrcdRepository {
    static ArchiveCrossMvrcdRepository get() {
        return ArchiveCrossMvrcdRepositoryImpl.instance;
    }

    /**
     * 根据任务ID，统计跨库转储明细记录个数
     *
     * @param taskId 任务ID
     * @return 跨库转储明细记录个数
     */
    long countCrossMvrcdByTaskId(long taskId);
}
