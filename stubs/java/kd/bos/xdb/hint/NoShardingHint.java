/*
 * Stand-in for the outside platform: adds the no-sharding hint. kd.bos.db.DB runs a statement with it on the table it
 * names; without it, an insert or a key delete on a sharded table goes to its shards.
 */
package kd.bos.xdb.hint;

public final class NoShardingHint {
    private NoShardingHint() {
    }

    public static String genNoShardingSQL(String sql) {
        return "/*XDB:NO_SHARDING*/" + sql;
    }
}
