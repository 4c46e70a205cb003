/*
 * Stand-in for the outside platform: the archive databases the management centre lists, read from the settings
 * (kd.bos.util.PlatformSettings). mc.archive.routes names the business routes it lists (comma-separated);
 * mc.archive.<routeKey> gives a route's archive databases as comma-separated key:name:type entries (type DB or
 * ES), and a route not named so has those of mc.archive.default; mc.archive.es gives the Elasticsearch archive
 * databases the same way. An archive database key is also a route key of the DB layer (db.<key>.url).
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.PlatformSettings;

public final class MCArchive {

    private MCArchive() {
    }

    /** Every business route the settings list, with its archive databases. */
    public static List<RouteInfo> get() {
        List<RouteInfo> routes = new ArrayList<>();
        for (String routeKey : split(PlatformSettings.get("mc.archive.routes", ""))) {
            routes.add(get(routeKey));
        }
        return routes;
    }

    public static RouteInfo get(String routeKey) {
        String entries = PlatformSettings.get("mc.archive." + routeKey, PlatformSettings.get("mc.archive.default", ""));
        return new RouteInfo(routeKey, parse(entries));
    }

    /** Null when the settings name none. */
    public static List<ArchiveInfo> getESArchiveInfo() {
        String entries = PlatformSettings.get("mc.archive.es");
        return entries == null ? null : parse(entries);
    }

    /**
     * Whether the key is one of the archive databases (type DB) of a listed route, other than the route itself,
     * or of the routes not named.
     */
    public static boolean isArchiveRoute(String routeKey) {
        List<RouteInfo> routes = get();
        routes.add(new RouteInfo("", parse(PlatformSettings.get("mc.archive.default", ""))));
        for (RouteInfo route : routes) {
            for (ArchiveInfo archive : route.getArchiveInfo()) {
                if (archive.getRouteType() == ArchiveRouteType.DB && archive.getKey().equals(routeKey)
                        && !routeKey.equals(route.getRouteKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The data centre of the account: "datacenternumber", "isEslogEnable", "esCluster", "esArchiveCluster". */
    public static Map<String, Object> getDCInfo(String accountId, String tenantId) {
        throw new UnsupportedOperationException("issue 4: MC data centre of account " + accountId);
    }

    private static List<ArchiveInfo> parse(String entries) {
        List<ArchiveInfo> list = new ArrayList<>();
        for (String entry : split(entries)) {
            String[] parts = entry.split(":", 3);
            if (parts.length != 3 || ArchiveRouteType.from(parts[2].trim()) == null) {
                throw new IllegalStateException("Archive database setting is not key:name:DB|ES: " + entry);
            }
            list.add(new ArchiveInfo(parts[0].trim(), parts[1].trim(), ArchiveRouteType.from(parts[2].trim())));
        }
        return list;
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
