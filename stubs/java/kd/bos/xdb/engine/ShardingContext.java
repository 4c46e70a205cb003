/*
 * Stand-in for the outside platform: the sharding engine's per-statement context. With sharding off no
 * statement is routed, so the context holds nothing and closing it does nothing.
 */
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.StatementType;

public final class ShardingContext implements AutoCloseable {

    private ShardingContext() {
    }

    public static ShardingContext create() {
        return new ShardingContext();
    }

    public void setStatementType(StatementType statementType) {
    }

    @Override
    public void close() {
    }
}
