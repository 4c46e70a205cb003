/*
 * Gathers every archive target known to the platform routing configuration and answers questions
 * about it. findAllArchiveInfo walks each route's archive entries, drops the entry whose key
 * equals the route's own key, and appends any ES archive entries. The other lookups build on that
 * list by filtering to DB-type entries. hasArchiveData instead queries the archive-entity table
 * directly. Nothing is cached, so each call reads the routing configuration again.
 */
package kd.bos.archive.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 归档数据库工具类
 * kd.bos.archive.api.util.ArchiveDatabaseUtils
 *
 */
public class ArchiveDatabaseUtils {

    private ArchiveDatabaseUtils() {
    }

    /**
     * Builds a new list on every call. For a route with key "r1" whose entries have keys "r1" and
     * "r1_a", only "r1_a" is kept.
     */
    public static List<ArchiveInfo> findAllArchiveInfo() {
        List<RouteInfo> routeInfoList = MCArchive.get();
        List<ArchiveInfo> archiveInfoList = new ArrayList<>();
        for (RouteInfo routeInfo : routeInfoList) {
            String routeKey = routeInfo.getRouteKey();
            List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
            for (ArchiveInfo archive : archiveInfo) {
                if (routeKey.equals(archive.getKey())) {
                    // 除去主库(DB存在于主库中)
                    continue;
                }
                archiveInfoList.add(archive);
            }
        }
        // ES entries are added without the main-database check, and a null result is skipped
        // rather than added.
        Optional.ofNullable(MCArchive.getESArchiveInfo()).ifPresent(archiveInfoList::addAll);
        return archiveInfoList;
    }

    public static List<ArchiveInfo> findArchiveInfoByArchiveRouteType(ArchiveRouteType archiveRouteType) {
        // Route types are compared by identity, so only entries whose type is exactly the given
        // constant pass.
        return findAllArchiveInfo().stream().filter(archiveInfo -> archiveInfo.getRouteType() == archiveRouteType).collect(Collectors.toList());
    }

    public static boolean existsDBArchiveRoute() {
        List<ArchiveInfo> archiveInfos = findArchiveInfoByArchiveRouteType(ArchiveRouteType.DB);
        return CollectionUtils.isNotEmpty(archiveInfos);
    }

    public static boolean isArchiveRoute(String databaseKey) {
        List<ArchiveInfo> archiveInfos = findArchiveInfoByArchiveRouteType(ArchiveRouteType.DB);
        // Only DB-type entries are searched, so a key that belongs to an ES entry returns false,
        // and so does a null databaseKey.
        return archiveInfos.stream().anyMatch(archiveInfo -> archiveInfo.getKey().equals(databaseKey));
    }

    /**
     * 判断是否存在归档库-路由对应关系
     *
     * @param archiveRouteKey 归档路由key
     */
    public static boolean hasArchiveData(String archiveRouteKey) {
        QFilter archiveRouteFilter = new QFilter("archiveroute", "=", archiveRouteKey);
        // The first argument only labels the query. Any matching row makes the result true.
        return ORM.create().count(ArchiveDatabaseUtils.class.getSimpleName() + "#hasArchiveData", "bos_cbs_archi_entity", archiveRouteFilter.toArray()) != 0;
    }
}
