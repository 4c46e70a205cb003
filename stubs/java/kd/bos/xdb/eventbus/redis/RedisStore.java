/*
 * Stand-in for the outside platform: the key/value store on the cache (Redis) servers; here in memory in this
 * JVM, with the same expiry.
 */
package kd.bos.xdb.eventbus.redis;

import kd.bos.xdb.eventbus.StoreBase;

public class RedisStore extends StoreBase {
    public RedisStore(String prefix, int ttlSeconds) {
        super(prefix, ttlSeconds);
    }
}
