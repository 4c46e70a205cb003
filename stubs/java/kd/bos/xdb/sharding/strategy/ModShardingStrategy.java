/*
 * Stand-in for the outside platform: the sharding strategy of a table: a row lies in the shard of its sharding
 * field's value modulo the shard count (XDBConfig.shardCount); a value that is not a number by its hash code.
 */
package kd.bos.xdb.sharding.strategy;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.tablemanager.TableName;

public final class ModShardingStrategy extends AbstractShardingStrategy {
    private final String table;

    public ModShardingStrategy(String table) {
        this.table = table;
    }

    /** Creates every shard table of the table, and its pk-to-shard map, that is missing. */
    @Override
    public void ensureTableInited() {
        for (int i = 0; i < XDBConfig.shardCount(); i++) {
            XDBConfig.getTableManager().createShardingTable(TableName.of(table).getShardingTable(i), i);
        }
    }

    /** The shard of the first sharding field's value (the conditions are equalities). */
    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        Object value = values[0];
        long key = value instanceof Number ? ((Number) value).longValue() : String.valueOf(value).hashCode();
        return new long[] {Math.floorMod(key, (long) XDBConfig.shardCount())};
    }
}
