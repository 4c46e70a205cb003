/*
 * Reads cascade configuration records: a filtered list with parameters, one record by id or by
 * entity number, and the children of a parent entity. get() returns the shared implementation
 * instance.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.repository.impl.ArchiveCascadeConfigRepositoryImpl;

public interface ArchiveCascadeConfigRepository {

    static ArchiveCascadeConfigRepository get() {
        return ArchiveCascadeConfigRepositoryImpl.instance;
    }

    List<ArchiveCascadeConfigEntity> loadCascadeConfigList(String filter, List<Object> params);

    ArchiveCascadeConfigEntity loadCascadeConfig(long id);

    ArchiveCascadeConfigEntity loadCascadeConfig(String entitynumber);

    /**
     * This loads the child configurations whose parent is the given entity.
     */
    List<ArchiveCascadeConfigEntity> loadCascadeChildConfig(String parentNumber);
}
