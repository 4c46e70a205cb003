/*
 * Reads archive configurations by filter, by id, as the schedule list for an id, or as the
 * configuration to synchronize for a configId.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRepositoryImpl;

public interface ArchiveConfigRepository {

    static ArchiveConfigRepository get() {
        return ArchiveConfigRepositoryImpl.instance;
    }

    List<ArchiveConfigEntity> loadConfigList(String filter);

    ArchiveConfigEntity loadConfigToSync(long configId);

    ArchiveConfigEntity loadConfig(long id);

    List<ArchiveConfigEntity> loadScheduleConfigList(long id);

}
