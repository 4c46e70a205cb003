/*
 * Stand-in for the outside platform: the sharding config of a table. Sharding is off, so no instance exists
 * (XDBConfig's provider returns null for every table).
 */
package kd.bos.xdb.sharding.config;

public interface ShardingConfig {

    boolean isEnabled();

    String[] getShardingFields();

    Object getShardingStrategy();
}
