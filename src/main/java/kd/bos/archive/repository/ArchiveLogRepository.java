/*
 * Writes archive log rows, built either from separate task, entity, message and progress-type
 * values or from an ArchiveLogBody. It also reads the latest log of a task or of an entity.
 */
package kd.bos.archive.repository;

import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.mq.ArchiveLogBody;
import kd.bos.archive.repository.impl.ArchiveLogRepositoryImpl;

public interface ArchiveLogRepository {

    static ArchiveLogRepository get() {
        return ArchiveLogRepositoryImpl.instance;
    }

    void insertLog(long taskId, String entityNumber, String logMsg, String progressType);

    void insertLog(ArchiveLogBody archiveLog);

    ArchiveLogEntity loadLatestLog(long taskId);

    ArchiveLogEntity loadLatestLog(String entityNumber);
}
