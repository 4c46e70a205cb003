/* Stand-in for the outside platform: one archive database as the management centre lists it. */
package kd.bos.db.archive;

public class ArchiveInfo {
    private final String key;
    private final String name;
    private final ArchiveRouteType routeType;

    public ArchiveInfo(String key, String name, ArchiveRouteType routeType) {
        this.key = key;
        this.name = name;
        this.routeType = routeType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ArchiveRouteType getRouteType() {
        return routeType;
    }
}
