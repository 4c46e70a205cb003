/*
 * Declares the archive entity records, one for each entity and archive route pair. They are looked
 * up by id, by entity and route, or by entity alone, which yields either the route strings or the
 * full records. Callers insert a record with its first archive count and route type, then raise
 * its archive and reverse counters by id. deleteArchiveRoute removes the routes of one entity
 * number.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.impl.ArchiveEntityRepositoryImpl;
import kd.bos.db.archive.ArchiveRouteType;

public interface ArchiveEntityRepository {

    static ArchiveEntityRepository get() {
        return ArchiveEntityRepositoryImpl.instance;
    }

    List<ArchiveEntityEntity> loadArchiveEntityList(String filter, List<Object> params);

    List<String> loadArchiveRouteList(String entityNumber);

    ArchiveEntityEntity loadArchiveEntity(long id);

    ArchiveEntityEntity loadArchiveEntity(String entityNumber, String archiveRoute);

    List<String> loadArchiveEntity(String entityNumber);

    List<ArchiveEntityEntity> loadArchiveEntityList(String entityNumber);

    /**
     * Pair this with insertEntity so the same entity and route pair is not stored twice.
     */
    boolean checkEntityExist(String entityNumber, String archiveRoute);

    void insertEntity(String entityNumber, String archiveRoute, long archiveCount, ArchiveRouteType archiveRouteType);

    void incArchiveCount(long id, long count);

    void incReverseCount(long id, long count);

    void deleteArchiveRoute(String entityNumber);
}
