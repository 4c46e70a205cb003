/*
 * Manages the base-data rows under an archive configuration header (headid). It loads them,
 * deletes surplus ids, inserts missing rows from parameter arrays, reads and updates a per-entity
 * time attribute, checks existence and the highest sequence, and deletes rows with an optional
 * force flag.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRefbdRepositoryImpl;

public interface ArchiveConfigRefbdRepository {

    static ArchiveConfigRefbdRepository get() {
        return ArchiveConfigRefbdRepositoryImpl.instance;
    }

    List<ArchiveConfigRefbdEntity> loadConfigRefbdList(long headid);

    void delSurplusNum(List<Long> ids);

    void insertLackedNum(List<Object[]> para);

    String getTimeAttr(long fid, String fentitynumber);

    boolean existBasedata(long headid, String entitynumber);

    int getMaxSeq(long headid, String entitynumber);


    // 删除基础资料
    void deleteBasedata(long fid, String fentitynumber, boolean isForce);

    // 刷新时间字段
    void updateTimeAttr(long id, String fentitynumber, String timeAttr);
}
