/*
 * Stand-in for the outside platform: the key/value store kept in the database, used when the cache servers are
 * down. No table of it is read or written by this code, so it keeps its entries in memory like any StoreBase,
 * apart from the Redis store's.
 */
package kd.bos.xdb.eventbus.db;

import kd.bos.xdb.eventbus.StoreBase;

public class DBStore extends StoreBase {
    public DBStore(String prefix, int ttlSeconds) {
        super(prefix, ttlSeconds);
    }
}
