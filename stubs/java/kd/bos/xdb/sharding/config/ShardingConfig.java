/*
 * Stand-in for the outside platform: the sharding config of a table named in xdb.sharding.tables (XDBConfig). It is
 * enabled; its one sharding field comes from the setting, and its strategy spreads the field's values over the
 * shards.
 */
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ModShardingStrategy;

public final class ShardingConfig {
    private final String table;
    private final String field;

    public ShardingConfig(String table, String field) {
        this.table = table;
        this.field = field;
    }

    public boolean isEnabled() {
        return true;
    }

    public String[] getShardingFields() {
        return new String[] {field};
    }

    public Object getShardingStrategy() {
        return new ModShardingStrategy(table);
    }
}
