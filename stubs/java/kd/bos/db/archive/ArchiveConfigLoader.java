/*
 * Stand-in for the outside platform: what the archive layer asks of the application that hands it its archive
 * configs.
 */
package kd.bos.db.archive;

import kd.bos.db.RequestContextInfo;

public interface ArchiveConfigLoader {
    /** Runs {@code runnable} where the database can be used, in the given tenant and account. */
    void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo);
}
