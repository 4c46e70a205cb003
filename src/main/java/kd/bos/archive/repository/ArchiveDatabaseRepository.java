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
     * This returns the databases of one database type (an ArchiveRouteType key).
     */
    List<ArchiveDatabaseEntity> getDatabaseEntityList(String databaseType);
}
