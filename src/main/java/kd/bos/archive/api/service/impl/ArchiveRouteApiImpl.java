/*
 * Replaces a target entity's archive routes with copies of a source entity's routes, then asks
 * DBArchiveManager to reload the target's archive configuration.
 */
package kd.bos.archive.api.service.impl;

import java.util.List;

import kd.bos.archive.api.service.ArchiveRouteApi;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ArchiveRouteApiImpl implements ArchiveRouteApi {

    private static final Log logger = LogFactory.getLog(ArchiveRouteApiImpl.class);

    private static final ArchiveRouteApiImpl INSTANCE = new ArchiveRouteApiImpl();

    public static ArchiveRouteApiImpl get() {
        return ArchiveRouteApiImpl.INSTANCE;
    }

    /**
     * @param srcEntityNumber 源实体编码
     * @param toEntityNumber  目标实体编码
     */
    @Override
    public void syncArchiveRoute(String srcEntityNumber, String toEntityNumber) {
        // The source list is read before deleting, so when source and target are the same entity
        // the routes are reinserted instead of lost.
        List<ArchiveEntityEntity> entityList = ArchiveEntityRepository.get().loadArchiveEntityList(srcEntityNumber);
        ArchiveEntityRepository.get().deleteArchiveRoute(toEntityNumber);
        if (!entityList.isEmpty()) {
            for (ArchiveEntityEntity entity : entityList) {
                // Each copy keeps the source row's route and route type, with 0L as the third
                // argument.
                ArchiveEntityRepository.get().insertEntity(toEntityNumber, entity.getArchiveRoute(), 0L, entity.getRouteType());
            }
        }
        // The reload runs even when the source had no routes, so a target whose routes were only
        // deleted is refreshed too.
        DBArchiveManager.get().notifyReloadArchiveConfig(toEntityNumber);
    }
}
