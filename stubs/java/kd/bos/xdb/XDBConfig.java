/*
 * Stand-in for the outside platform: the sharding layer's configuration. The setting xdb.sharding.tables names the
 * sharded tables, comma-separated, each as "table" or "table:field" (its sharding field, fid when not named);
 * xdb.sharding.count is the number of shards (default 2), indexes 0 to count - 1. A sharded table keeps its own
 * name as its prototype (the structure, no rows); its rows lie in the shard tables and its pk-to-shard map (names in
 * TableName). The table manager works on the route that DB.__setupExtContextForUsingXdbTableManager binds to the
 * thread, else on the base route.
 */
package kd.bos.xdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.PlatformSettings;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

public final class XDBConfig {
    private static final ThreadLocal<DBRoute> ROUTE = new ThreadLocal<>();

    private static final ShardingConfigProvider PROVIDER = table -> {
        String field = shardedTables().get(table.toLowerCase(Locale.ROOT));
        return field == null ? null : new ShardingConfig(table, field);
    };

    private static final TableManager TABLE_MANAGER = new TableManager() {
        @Override
        public String[] getShardingTable(String table) {
            String pattern = table.toLowerCase(Locale.ROOT) + "_s%";
            List<String> shards = DB.query(route(), "/*dialect*/select table_name from information_schema.tables"
                    + " where table_schema = current_schema() and table_name like ?", new Object[] {pattern}, rs -> {
                        List<String> names = new ArrayList<>();
                        while (rs.next()) {
                            String name = rs.getString(1);
                            if (name.substring(table.length()).matches("_s\\d+")) {
                                names.add(name);
                            }
                        }
                        return names;
                    });
            return shards.toArray(new String[0]);
        }

        @Override
        public boolean existTable(String table) {
            return DB.exitsTableForManager(route(), table);
        }

        /**
         * Creates the shard (the table may be named by the shard or by its prototype) like its prototype, and the
         * prototype's pk-to-shard map, when missing.
         */
        @Override
        public void createShardingTable(String table, long shardIndex) {
            String suffix = TableName.of("").getShardingTable(shardIndex);
            String prototype = table.endsWith(suffix) ? table.substring(0, table.length() - suffix.length()) : table;
            String shard = TableName.of(prototype).getShardingTable(shardIndex);
            if (!existTable(shard)) {
                DB.execute(route(), "/*dialect*/create table " + shard + " (like " + prototype + " including all)");
            }
            String pkTable = TableName.of(prototype).getPKTable();
            if (!existTable(pkTable)) {
                DB.execute(route(), "/*dialect*/create table " + pkTable
                        + " (fpk bigint not null primary key, findex bigint not null)");
            }
        }
    };

    private XDBConfig() {
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }

    public static TableManager getTableManager() {
        return TABLE_MANAGER;
    }

    /** Whether the setting names any sharded table. */
    public static boolean isEnable() {
        return !shardedTables().isEmpty();
    }

    /** The sharded tables of the setting, in lower case, each with its sharding field. */
    public static Map<String, String> shardedTables() {
        Map<String, String> tables = new LinkedHashMap<>();
        for (String item : PlatformSettings.get("xdb.sharding.tables", "").split(",")) {
            String[] parts = item.trim().toLowerCase(Locale.ROOT).split(":");
            if (!parts[0].isEmpty()) {
                tables.put(parts[0], parts.length > 1 ? parts[1].trim() : "fid");
            }
        }
        return tables;
    }

    public static int shardCount() {
        return Integer.parseInt(PlatformSettings.get("xdb.sharding.count", "2"));
    }

    /** Runs the call with the table manager bound to the route on this thread. */
    public static <T> T callOnRoute(DBRoute route, Callable<T> call) throws Exception {
        DBRoute previous = ROUTE.get();
        ROUTE.set(route);
        try {
            return call.call();
        } finally {
            ROUTE.set(previous);
        }
    }

    /** The route bound to this thread, else the base route. */
    public static DBRoute route() {
        DBRoute route = ROUTE.get();
        return route == null ? DBRoute.base : route;
    }

    /**
     * Looks up the sharding config of a table.
     */
    public interface ShardingConfigProvider {
        /**
         * Returns null when the table is not sharded.
         */
        ShardingConfig getConfig(String table);
    }
}
