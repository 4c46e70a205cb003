/* Stand-in for the outside platform: the archive configs the archive layer holds for an account, by table. */
package kd.bos.db.archive;

import kd.bos.db.archive.config.ArchiveIndexConfig;

public interface ArchiveConfigProvider {
    /** The index config of a main table, or null. */
    ArchiveIndexConfig getIndexConfig(String table);
}
