/*
 * Stand-in for the outside platform: the sharding engine's per-statement context. The stand-in routes ORM queries
 * under a sharding hint, and in kd.bos.db.DB an insert or a key delete on a sharded table without the no-sharding
 * hint by the statement alone, so the context holds nothing.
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
