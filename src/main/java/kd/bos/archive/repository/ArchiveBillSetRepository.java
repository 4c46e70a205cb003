package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveBillSetEntity;
import kd.bos.archive.repository.impl.ArchiveBillSetRepositoryImpl;

/**
 * The repository for archive bill settings. get() returns the shared implementation instance.
 */
public interface ArchiveBillSetRepository {

    static ArchiveBillSetRepository get() {
        return ArchiveBillSetRepositoryImpl.instance;
    }

    /**
     * condition is a where clause whose placeholders are bound from paramList in order; null
     * loads every bill set.
     */
    List<ArchiveBillSetEntity> loadBillSetList(String condition, List<Object> paramList);

    ArchiveBillSetEntity loadBillSetEntity(long id);

    ArchiveBillSetEntity loadBillSetEntity(String entityNumber);

    boolean checkEntityExist(String entityNumber);


}
