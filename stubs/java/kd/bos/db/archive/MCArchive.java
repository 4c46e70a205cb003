/*
 * Stand-in for the outside platform: the archive databases the management centre lists, read from the settings
 * (kd.bos.util.PlatformSettings). mc.archive.routes names the business routes it lists (comma-separated);
 * mc.archive.<routeKey> gives a route's archive databases as comma-separated key:name:type entries (type DB or
 * ES), and a route not named so has those of mc.archive.default; mc.archive.es gives the Elasticsearch archive
 * databases the same way. An archive database key is also a route key of the DB layer (db.<key>.url). The data
 * centre of the account, with its Elasticsearch clusters, comes from the dc.* settings.
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

    /**
     * The data centre of the account, from the settings: "datacenternumber" (dc.number), "isEslogEnable"
     * (dc.eslog.enable), "esCluster" (the log cluster dc.es.*) and "esArchiveCluster" (one {key, esCluster} for each key of
     * dc.es.archive.clusters, each from dc.es.archive.&lt;key&gt;.*). A cluster is {username, passwd, urls: [{ip, port}]},
     * from the settings cluster (host:port, comma-separated), username and password; the password as stored.
     */
    public static Map<String, Object> getDCInfo(String accountId, String tenantId) {
        Map<String, Object> dc = new LinkedHashMap<>();
        dc.put("datacenternumber", PlatformSettings.get("dc.number", ""));
        dc.put("isEslogEnable", PlatformSettings.get("dc.eslog.enable", "false"));
        dc.put("esCluster", esCluster("dc.es."));
        ArrayList<Map<String, Object>> archiveClusters = new ArrayList<>();
        for (String key : split(PlatformSettings.get("dc.es.archive.clusters", ""))) {
            Map<String, Object> archive = new LinkedHashMap<>();
            archive.put("key", key);
            archive.put("esCluster", esCluster("dc.es.archive." + key + "."));
            archiveClusters.add(archive);
        }
        dc.put("esArchiveCluster", archiveClusters);
        return dc;
    }

    /** Empty when the settings name no cluster under the prefix. */
    private static LinkedHashMap<String, Object> esCluster(String prefix) {
        LinkedHashMap<String, Object> cluster = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> urls = new ArrayList<>();
        for (String server : split(PlatformSettings.get(prefix + "cluster", ""))) {
            Map<String, Object> url = new LinkedHashMap<>();
            url.put("ip", server.substring(0, server.lastIndexOf(':')));
            url.put("port", server.substring(server.lastIndexOf(':') + 1));
            urls.add(url);
        }
        if (!urls.isEmpty()) {
            cluster.put("username", PlatformSettings.get(prefix + "username", ""));
            cluster.put("passwd", PlatformSettings.get(prefix + "password", ""));
            cluster.put("urls", urls);
        }
        return cluster;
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
