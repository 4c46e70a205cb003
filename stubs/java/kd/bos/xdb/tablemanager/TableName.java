/*
 * Stand-in for the outside platform: the names the sharding layer derives from a sharded table: shard n of t is
 * t_s<n>, its pk-to-shard map is t_spk (columns fpk, findex), and the prototype of a shard is the sharded table
 * itself, which keeps the structure.
 */
package kd.bos.xdb.tablemanager;

import java.util.Locale;

import kd.bos.xdb.XDBConfig;

public final class TableName {
    private static final String SHARD = "_s";

    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName of(String name) {
        return new TableName(name);
    }

    public String getShardingTable(long shardIndex) {
        return name + SHARD + shardIndex;
    }

    /** The index of a shard table's name. */
    public long getShardingIndex() {
        return Long.parseLong(name.substring(name.lastIndexOf(SHARD) + SHARD.length()));
    }

    public String getPKTable() {
        return name + "_spk";
    }

    /** For a shard of a sharded table, that table; any other name as it is. */
    public String getPrototypeTable() {
        int at = name.lastIndexOf(SHARD);
        if (at > 0 && name.substring(at).matches(SHARD + "\\d+")
                && XDBConfig.shardedTables().containsKey(name.substring(0, at).toLowerCase(Locale.ROOT))) {
            return name.substring(0, at);
        }
        return name;
    }
}
