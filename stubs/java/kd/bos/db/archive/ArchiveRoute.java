/*
 * Stand-in for the outside platform: pins a business route to an archive database for the reads of the current
 * scope. Only the route index lookup (kd.bos.archive.route.index.ArchiveRouteIndex) calls it, which no job of this
 * code reaches; it is not built.
 */
package kd.bos.db.archive;

public final class ArchiveRoute {

    private ArchiveRoute() {
    }

    /** Makes reads of {@code routeKey} in the current scope go to {@code archiveRoute} ({@code K$S}). */
    public static void mapRoute(String routeKey, String archiveRoute) {
        throw new UnsupportedOperationException("archive route mapping of " + routeKey + " to " + archiveRoute
                + " (route index lookup) is not built");
    }
}
