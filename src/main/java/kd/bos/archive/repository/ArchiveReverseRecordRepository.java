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
     * Each row ties a reverse run to the archive entity record, its batch and the number of bills.
     */
    void insertReverseRecord(long id, long archiEntityid, String batchnum, long reverseCount);
}
