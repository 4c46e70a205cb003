/*
 * Counts and registers cross-database move detail records for an archive task. get() exposes the
 * one implementation instance that every caller shares.
 */
package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveCrossMvrcdRepositoryImpl;
import kd.bos.db.DBRoute;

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

    /**
     * 登记任务跨库转储的单据：主键表（pkmTable，位于 route）中的每个主键一条明细
     */
    void insertCrossMvrcd(long taskId, DBRoute route, String pkmTable);
}
