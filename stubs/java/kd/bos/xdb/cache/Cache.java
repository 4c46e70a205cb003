/*
 * Stand-in for the outside platform: a cache scope of the sharding layer, opened by CacheContext and closed by
 * its user. Sharding is off here, so the scope caches nothing; closing it ends the thread's scope.
 */
package kd.bos.xdb.cache;

public interface Cache extends AutoCloseable {
    @Override
    void close();
}
