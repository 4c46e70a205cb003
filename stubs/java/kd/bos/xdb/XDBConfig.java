/*
 * Stand-in for the outside platform: the sharding layer's configuration. Sharding is off, so no table has a
 * sharding config; the sharding table manager belongs to a later job.
 */
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;

public final class XDBConfig {
    private static final ShardingConfigProvider NO_SHARDING = table -> null;

    private XDBConfig() {
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return NO_SHARDING;
    }

    public static TableManager getTableManager() {
        throw new UnsupportedOperationException("issue 4: sharding table manager");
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
