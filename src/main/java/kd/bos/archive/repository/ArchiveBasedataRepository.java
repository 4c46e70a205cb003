/*
 * Declares reads and inserts for archive base-data records, looked up by id, by entity number, or
 * by entity number together with archive route. Lists can be loaded with a condition and bound
 * parameters. get() returns the one shared ArchiveBasedataRepositoryImpl.instance.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.repository.impl.ArchiveBasedataRepositoryImpl;

public interface ArchiveBasedataRepository {

    static ArchiveBasedataRepository get() {
        return ArchiveBasedataRepositoryImpl.instance;
    }

    List<ArchiveBasedataEntity> loadArchiveBasedataList(String condition, List<Object> paramList);

    ArchiveBasedataEntity loadArchiveBasedata(long id);

    List<String> loadArchiveBasedata(String entityNumber);

    ArchiveBasedataEntity loadArchiveBasedata(String entityNumber, String archiveRoute);

    /**
     * This pairs with insertBasedata so callers can avoid inserting the same entity and archive
     * route twice.
     */
    boolean checkBasedataExist(String entityNumber, String archiveRoute);

    void insertBasedata(String entityNumber, String archiveRoute);
}
