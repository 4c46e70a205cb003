/*
 * Stand-in for the outside platform: adds the no-sharding hint; the stand-in routes no SQL by itself, so the hint
 * only rides along.
 */
package kd.bos.xdb.hint;

public final class NoShardingHint {
    private NoShardingHint() {
    }

    public static String genNoShardingSQL(String sql) {
        return "/*XDB:NO_SHARDING*/" + sql;
    }
}
