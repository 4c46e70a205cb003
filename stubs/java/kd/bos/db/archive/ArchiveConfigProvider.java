/* Stand-in for the outside platform: the archive configs the archive layer holds for an account, by table. */
package kd.bos.db.archive;

import java.util.List;

import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;

public interface ArchiveConfigProvider {
    /** The index config of a main table, or null. */
    ArchiveIndexConfig getIndexConfig(String table);

    /** The configs of a business table (one per archive route of its entity); empty for none. */
    List<ArchiveConfig> getConfigs(String table);
}
