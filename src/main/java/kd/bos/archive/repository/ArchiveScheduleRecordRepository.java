package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveScheduleRecordRepositoryImpl;

/**
 * The repository for schedule run history.
 */
public interface ArchiveScheduleRecordRepository {

    static ArchiveScheduleRecordRepository get() {
        return ArchiveScheduleRecordRepositoryImpl.instance;
    }

    /**
     * Each run of a configuration writes one row with its task and status.
     */
    void insertScheduleRecord(long configId, long taskId, String entityNumber, int runTimes, String status);
}
