/*
 * Stand-in for the outside platform: a cache scope of the sharding layer, opened by CacheContext and closed by
 * its user. The stand-in caches no sharding data here; closing it ends the thread's scope.
 */
package kd.bos.xdb.cache;

public interface Cache extends AutoCloseable {
    @Override
    void close();
}
