/*
 * Stand-in for the outside platform: a scope that pins queries on a sharded table to the shard matching the
 * conditions. With sharding off no table is sharded, so the scope does nothing.
 */
package kd.bos.xdb.hint;

public final class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
