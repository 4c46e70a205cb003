package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.repository.impl.ArchiveBasedataRepositoryImpl;

/**
 * The repository for archive base-data records. get() returns the shared implementation instance.
 */
public interface ArchiveBasedataRepository {

    static ArchiveBasedataRepository get() {
        return ArchiveBasedataRepositoryImpl.instance;
    }

    List<ArchiveBasedataEntity> loadArchiveBasedataList(String entitynumber, List<Object> identitynumbers);

    ArchiveBasedataEntity loadArchiveBasedata(long id);

    List<String> loadArchiveBasedata(String entityNumber);

    ArchiveBasedataEntity loadArchiveBasedata(String entityNumber, String billNo);

    /**
     * This pairs with insertBasedata so callers can avoid inserting the same entity and package
     * twice.
     */
    boolean checkBasedataExist(String entitynumber, String fdatapkg);

    void insertBasedata(String entitynumber, String fdatapkg);
}
