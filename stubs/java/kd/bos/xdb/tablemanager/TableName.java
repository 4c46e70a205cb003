/*
 * Stand-in for the outside platform: the names the sharding layer derives from a sharded table (its shards, its
 * prototype, its pk-to-shard table). Those naming rules belong to a later job; with sharding off they are never
 * reached.
 */
package kd.bos.xdb.tablemanager;

public final class TableName {
    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName of(String name) {
        return new TableName(name);
    }

    public String getShardingTable(long shardIndex) {
        throw new UnsupportedOperationException("issue 4: shard table " + shardIndex + " of " + name);
    }

    public long getShardingIndex() {
        throw new UnsupportedOperationException("issue 4: shard index of " + name);
    }

    public String getPKTable() {
        throw new UnsupportedOperationException("issue 4: sharding pk table of " + name);
    }

    public String getPrototypeTable() {
        throw new UnsupportedOperationException("issue 4: prototype table of " + name);
    }
}
