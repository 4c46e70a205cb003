package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveReverseRecordRepositoryImpl;

/**
 * The repository that records data brought back from the archive.
 */
public interface ArchiveReverseRecordRepository {

    static ArchiveReverseRecordRepository get() {
        return ArchiveReverseRecordRepositoryImpl.instance;
    }

    /**
     * Each row ties a reverse run to one data id and version.
     */
    void insertReverseRecord(long reverseId, long dataId, String entityNumber, long version);
}
