/*
 * Stand-in for the outside platform: maps sharding-field values to shard indexes (ModShardingStrategy here).
 */
package kd.bos.xdb.sharding.strategy;

import kd.bos.xdb.sharding.sql.FilterType;

public abstract class AbstractShardingStrategy {

    public abstract void ensureTableInited();

    public abstract long[] shardingIndex(FilterType[] filterTypes, Object[] values);
}
