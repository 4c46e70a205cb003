/*
 * Stand-in for the outside platform: a named database route. The key picks the JDBC URL in platform.properties
 * (db.<routeKey>.url, else db.default.url); one instance per key.
 */
package kd.bos.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DBRoute {
    private static final Map<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    /** The platform's system database: the engine's own tables. */
    public static final DBRoute base = of("base");
    /** The platform's base-data database; the same database as {@link #base} unless the settings name it. */
    public static final DBRoute basedata = of("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return ROUTES.computeIfAbsent(routeKey, DBRoute::new);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
