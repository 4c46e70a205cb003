/*
 * Stand-in for the outside platform: the sharding layer's manager of physical shard tables. Sharding is off,
 * so no instance exists (XDBConfig.getTableManager() belongs to a later job).
 */
package kd.bos.xdb.tablemanager;

public interface TableManager {

    String[] getShardingTable(String table);

    boolean existTable(String table);

    void createShardingTable(String table, long shardIndex);
}
