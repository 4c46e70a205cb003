/* Stand-in for the outside platform: pins a business route to an archive database. It belongs to a later job. */
package kd.bos.db.archive;

public final class ArchiveRoute {

    private ArchiveRoute() {
    }

    /** Makes reads of {@code routeKey} in the current scope go to {@code archiveRoute} ({@code K$S}). */
    public static void mapRoute(String routeKey, String archiveRoute) {
        throw new UnsupportedOperationException("issue 4: archive route mapping of " + routeKey + " to " + archiveRoute);
    }
}
