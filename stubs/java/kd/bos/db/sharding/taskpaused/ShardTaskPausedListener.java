/* Stand-in for the outside platform: told of table pause notices, and reads one from its watched value. */
package kd.bos.db.sharding.taskpaused;

@FunctionalInterface
public interface ShardTaskPausedListener {
    void onReceiveChangeTableMV(ShardTaskPausedInfo info);

    /** Reads {@code tenant#account#table#paused#globalId}. */
    static ShardTaskPausedInfo fromKey(String key) {
        String[] segs = key.split("#");
        return new ShardTaskPausedInfo(segs[0], segs[1], segs[2], Boolean.parseBoolean(segs[3]));
    }
}
