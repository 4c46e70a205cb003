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
     * numbers are matched values for entityNumber. An empty list is left to the implementation to
     * handle.
     */
    List<ArchiveBillSetEntity> loadBillSetList(String entityNumber, List<Object> numbers);

    ArchiveBillSetEntity loadBillSetEntity(long entitybillid);

    ArchiveBillSetEntity loadBillSetEntity(String entityNumber);

    boolean checkEntityExist(String entitynumber);


}
