/*
 * Stand-in for the outside platform: a business route and its archive databases as the management centre lists
 * them; the route's own database may be among them.
 */
package kd.bos.db.archive;

import java.util.List;

public class RouteInfo {
    private final String routeKey;
    private final List<ArchiveInfo> archiveInfo;

    public RouteInfo(String routeKey, List<ArchiveInfo> archiveInfo) {
        this.routeKey = routeKey;
        this.archiveInfo = archiveInfo;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public List<ArchiveInfo> getArchiveInfo() {
        return archiveInfo;
    }
}
