/*
 * Stand-in for the outside platform: the archive layer's state for the current account (its configs, whether it
 * archives) and the loader the application hands in. It belongs to a later job.
 */
package kd.bos.db.archive;

public final class DBArchiveRuntime {
    private static final DBArchiveRuntime INSTANCE = new DBArchiveRuntime();

    private DBArchiveRuntime() {
    }

    public static DBArchiveRuntime get() {
        return INSTANCE;
    }

    public static ArchiveConfigLoader getArchiveConfigLoader() {
        throw new UnsupportedOperationException("issue 4: archive config loader");
    }

    public void loadArchiveConfigs(boolean force) {
        throw new UnsupportedOperationException("issue 4: archive configs load");
    }

    public void loadArchiveIndexConfigs(boolean force) {
        throw new UnsupportedOperationException("issue 4: archive index configs load");
    }

    public boolean getArchiveAccountEnable() {
        throw new UnsupportedOperationException("issue 4: account archive enable");
    }
}
