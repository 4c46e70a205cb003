/*
 * Stand-in for the outside platform: looks up a primary key stored in a given shard of a sharded table, in the
 * table's pk-to-shard map on the route bound to the thread (XDBConfig).
 */
package kd.bos.xdb.sharding.indexpk;

import kd.bos.db.DB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.tablemanager.TableName;

public final class QueryIndexPKAction {

    private QueryIndexPKAction() {
    }

    /** The smallest pk of the shard, or -1 when the shard holds none. */
    public static long _queryPk(String table, int shardIndex) {
        return DB.query(XDBConfig.route(), "/*dialect*/select min(fpk) from " + TableName.of(table).getPKTable()
                + " where findex = ?", new Object[] {shardIndex}, rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : -1L);
    }
}
