package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.archive.repository.impl.ArchiveDatabaseRepositoryImpl;

/**
 * The repository for archive database definitions.
 */
public interface ArchiveDatabaseRepository {
    static ArchiveDatabaseRepository get() {
        return ArchiveDatabaseRepositoryImpl.instance;
    }

    /**
     * This takes all ids in one string, not a list.
     */
    List<ArchiveDatabaseEntity> getDatabaseEntityList(String fdatabaseIds);
}
