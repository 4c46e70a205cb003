package kd.bos.archive.repository;

import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.repository.impl.ArchiveCrossInfoRepositoryImpl;

/**
 * The repository for cross-database archive records. A record is looked up by its id, its task, or
 * its branchId and xid pair.
 */
public interface ArchiveCrossInfoRepository {
    static ArchiveCrossInfoRepository get() {
        return ArchiveCrossInfoRepositoryImpl.instance;
    }

    List<ArchiveCrossInfoEntity> loadCrossInfoList(String whereClause, List<Object> params);

    ArchiveCrossInfoEntity loadCrossInfo(long id);

    ArchiveCrossInfoEntity loadCrossInfoByTaskId(long taskId);

    /**
     * These return the number of updated rows, so zero means no record matched the id.
     */
    int updateReversestatus(long id, String status);

    int updateCleanstatus(long id, String status);

    ArchiveCrossInfoEntity loadCrossInfo(String branchId, String xid);

    /**
     * Call this before insertCrossInfo so the same branch and xid pair is not inserted twice.
     */
    boolean checkCrossInfoExist(String branchId, String xid);

    void insertCrossInfo(ArchiveCrossInfoEntity crossInfo);

    /**
     * 根据跨库转储状态统计跨库转储记录个数
     *
     * @param status 状态
     * @return 跨库转储记录个数
     */
    long count(String branchId, String status, Date modifytime);
}
