/*
 * Reads archive index configurations, either as a list chosen by a filter with bound parameters or
 * as one record by id. get() returns the shared implementation instance.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.impl.ArchiveIndexConfigRepositoryImpl;

public interface ArchiveIndexConfigRepository {
    static ArchiveIndexConfigRepository get() {
        return ArchiveIndexConfigRepositoryImpl.instance;
    }

    List<ArchiveIndexConfigEntity> loadIndexConfigList(String filter, List<Object> params);

    ArchiveIndexConfigEntity loadIndexConfig(long id);

    /**
     * This looks up a single configuration by entity number.
     */
    ArchiveIndexConfigEntity loadIndexConfig(String entityNumber);

}
