package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.impl.ArchiveEntityRepositoryImpl;
import kd.bos.db.archive.ArchiveRouteType;

/**
 * The repository for archive entity records and their archive routes. get() returns the shared
 * implementation instance.
 */
public interface ArchiveEntityRepository {

    static ArchiveEntityRepository get() {
        return ArchiveEntityRepositoryImpl.instance;
    }

    List<ArchiveEntityEntity> loadArchiveEntityList(String filter, List<Object> params);

    List<String> loadArchiveRouteList(String entitynumber);

    ArchiveEntityEntity loadArchiveEntity(long zifEntityid);

    ArchiveEntityEntity loadArchiveEntity(String entityNumber, String identitynumber);

    List<String> loadArchiveEntity(String identitynumber);

    List<ArchiveEntityEntity> loadArchiveEntityList(String childEntity);

    /**
     * Pair this with insertEntity so the same entity pair is not stored twice.
     */
    boolean checkEntityExist(String entityNumber, String identitynumber);

    void insertEntity(String entityNumber, String identitynumber, long id, ArchiveRouteType archiveRouteType);

    /**
     * This adds count to the stored total instead of overwriting it. Reverse counts are kept
     * separately.
     */
    void incArchiveCount(long zifEntityid, long count);

    void incReverseCount(long zifEntityid, long count);

    void deleteArchiveRoute(String entityNumber);
}
