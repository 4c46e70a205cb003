/*
 * Stand-in for the outside platform: what the archive layer asks of the application that hands it its archive
 * configs. The application registers its implementation as a service (META-INF/services/
 * kd.bos.db.archive.ArchiveConfigLoader); DBArchiveRuntime finds it there.
 */
package kd.bos.db.archive;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;

public interface ArchiveConfigLoader {
    /** The configs of every table of every archived entity of the current account. */
    Set<ArchiveConfig> loadAll();

    /** The configs of the tables of one entity. */
    Set<ArchiveConfig> load(String entityName);

    /** The index configs of the current account. */
    Set<ArchiveIndexConfig> loadIndexAll();

    /** The index config of one entity, or null. */
    ArchiveIndexConfig loadIndex(String entityName);

    /** The main table of an entity. */
    String getEntityMainTable(String entityName);

    /** Runs {@code runnable} where the database can be used, in the given tenant and account. */
    void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo);
}
