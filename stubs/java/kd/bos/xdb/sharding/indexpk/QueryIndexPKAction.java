/*
 * Stand-in for the outside platform: looks up a primary key stored in a given shard of a sharded table. It
 * belongs to a later job; with sharding off it is never reached.
 */
package kd.bos.xdb.sharding.indexpk;

public final class QueryIndexPKAction {

    private QueryIndexPKAction() {
    }

    public static long _queryPk(String table, int shardIndex) {
        throw new UnsupportedOperationException("issue 4: primary key lookup in shard " + shardIndex + " of " + table);
    }
}
