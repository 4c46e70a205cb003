/*
 * Stand-in for the outside platform: pins a business route to an archive database for the reads of the current
 * thread (the request's scope here). The route index lookup (kd.bos.archive.route.index.ArchiveRouteIndex) calls it
 * when its conditions find one archive route; the DB stand-in then runs the queries of that route on this thread
 * in the archive database, the real key K of the archive route K$S.
 */
package kd.bos.db.archive;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;

public final class ArchiveRoute {
    private static final ThreadLocal<Map<String, String>> MAPPED = ThreadLocal.withInitial(HashMap::new);

    private ArchiveRoute() {
    }

    /** Makes reads of {@code routeKey} in the current scope go to {@code archiveRoute} ({@code K$S}). */
    public static void mapRoute(String routeKey, String archiveRoute) {
        MAPPED.get().put(routeKey, archiveRoute);
    }

    /** The route that reads of {@code route} go to on this thread: its mapped archive database, else itself. */
    public static DBRoute readRoute(DBRoute route) {
        String archiveRoute = MAPPED.get().get(route.getRouteKey());
        return archiveRoute == null ? route : DBRoute.of(LogicArchiveRoute.of(archiveRoute).getRealArchiveKey());
    }
}
