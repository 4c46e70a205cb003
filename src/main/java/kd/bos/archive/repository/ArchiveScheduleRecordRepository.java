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
     * Each run of a schedule writes one row with its batch, task count and description.
     */
    void insertScheduleRecord(long id, long scheduleId, String batchnum, int taskSize, String recordDesc);
}
