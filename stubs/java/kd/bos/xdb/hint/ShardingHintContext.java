/*
 * Stand-in for the outside platform: a scope that pins the queries on a sharded table to one shard: the shard that
 * the table's pk-to-shard map gives for the value of the scope's condition (a primary key). Scopes nest on the
 * thread; the ORM asks tableFor which table a query reads.
 */
package kd.bos.xdb.hint;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.TableName;

public final class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;
    private final HintCondition[] conditions;
    private final ShardingHintContext previous;

    private ShardingHintContext(String table, HintCondition[] conditions, ShardingHintContext previous) {
        this.table = table;
        this.conditions = conditions;
        this.previous = previous;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        ShardingHintContext context = new ShardingHintContext(table, conditions, CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    /**
     * The table that a query on {@code table} reads on the route: under a scope on it, the shard that holds the
     * condition's key; else, or when no shard holds that key, the table itself (a sharded table's prototype holds
     * no rows).
     */
    public static String tableFor(DBRoute route, String table) {
        ShardingHintContext context = CURRENT.get();
        if (context == null || !context.table.equalsIgnoreCase(table) || context.conditions.length == 0) {
            return table;
        }
        TableName name = TableName.of(table);
        Long index = DB.query(route, "/*dialect*/select findex from " + name.getPKTable() + " where fpk = ?",
                new Object[] {context.conditions[0].getValue()}, rs -> rs.next() ? rs.getLong(1) : null);
        return index == null ? table : name.getShardingTable(index);
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
