package kd.bos.archive.repository;

import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.repository.impl.ArchiveCrossInfoRepositoryImpl;

/**
 * The repository for cross-database archive records. A record is looked up by its id, its task, or
 * its entity number and archive route pair.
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

    ArchiveCrossInfoEntity loadCrossInfo(String entityNumber, String archiveRoute);

    /**
     * Call this before insertCrossInfo so the same entity and route pair is not inserted twice.
     */
    boolean checkCrossInfoExist(String entityNumber, String archiveRoute);

    void insertCrossInfo(ArchiveCrossInfoEntity crossInfo);

    /**
     * 查询实体指定日期以来的归档总数
     *
     * @param startTime 开始时间
     * @return 归档总数
     */
    long count(String entityName, String archiveRoute, Date startTime);
}
