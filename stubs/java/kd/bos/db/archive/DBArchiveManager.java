/*
 * Stand-in for the outside platform: the archive layer's configs across the cluster (set up, reload notices to
 * every node, lookup). It belongs to a later job.
 */
package kd.bos.db.archive;

public final class DBArchiveManager {
    private static final DBArchiveManager INSTANCE = new DBArchiveManager();

    private DBArchiveManager() {
    }

    public static DBArchiveManager get() {
        return INSTANCE;
    }

    public void setup() {
        throw new UnsupportedOperationException("issue 4: archive layer setup");
    }

    public void notifyReloadArchiveConfig(String entityName) {
        throw new UnsupportedOperationException("issue 4: archive config reload of " + entityName);
    }

    public void notifyReloadArchiveIndexConfig(String entityName) {
        throw new UnsupportedOperationException("issue 4: archive index config reload of " + entityName);
    }

    public ArchiveConfigProvider getArchiveConfigProvider() {
        throw new UnsupportedOperationException("issue 4: archive config provider");
    }
}
