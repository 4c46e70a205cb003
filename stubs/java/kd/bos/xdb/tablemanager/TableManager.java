/*
 * Stand-in for the outside platform: the sharding layer's manager of physical shard tables (XDBConfig holds the
 * one instance, working on the route bound to the thread).
 */
package kd.bos.xdb.tablemanager;

public interface TableManager {

    /** The shard tables of a sharded table that exist. */
    String[] getShardingTable(String table);

    boolean existTable(String table);

    void createShardingTable(String table, long shardIndex);
}
