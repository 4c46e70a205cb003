/*
 * Static access point that hands out the single ArchivePluginEngineImpl instance, resolved once
 * when this class loads.
 */
package kd.bos.archive.framework.engine;

public class ArchivePluginEngineFactory {

    private static final ArchivePluginEngineImpl engine;

    static {
        engine = ArchivePluginEngineImpl.getInstance();
    }

    public static ArchivePluginEngine get() {
        return engine;
    }
}
