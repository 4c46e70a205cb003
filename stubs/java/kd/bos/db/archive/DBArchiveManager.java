/*
 * Stand-in for the outside platform: the archive layer's configs across the cluster: setup, reload notices and
 * lookup. This JVM is the whole cluster, so a reload notice reloads the configs of the current account here and
 * now; like a notice, it never fails its sender: a failed reload is logged.
 */
package kd.bos.db.archive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DBArchiveManager {
    private static final Logger LOG = LoggerFactory.getLogger(DBArchiveManager.class);
    private static final DBArchiveManager INSTANCE = new DBArchiveManager();

    private DBArchiveManager() {
    }

    public static DBArchiveManager get() {
        return INSTANCE;
    }

    /** Finds the application's config loader; IllegalStateException when none is registered. */
    public void setup() {
        DBArchiveRuntime.getArchiveConfigLoader();
    }

    public void notifyReloadArchiveConfig(String entityName) {
        try {
            DBArchiveRuntime.get().reloadArchiveConfig(entityName);
        } catch (RuntimeException e) {
            LOG.error("Reloading the archive configs of " + entityName + " failed", e);
        }
    }

    public void notifyReloadArchiveIndexConfig(String entityName) {
        try {
            DBArchiveRuntime.get().reloadArchiveIndexConfig(entityName);
        } catch (RuntimeException e) {
            LOG.error("Reloading the archive index config of " + entityName + " failed", e);
        }
    }

    /** The configs of the current account. */
    public ArchiveConfigProvider getArchiveConfigProvider() {
        return DBArchiveRuntime.get().getProvider();
    }
}
