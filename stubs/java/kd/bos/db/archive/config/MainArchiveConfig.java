/* Stand-in for the outside platform: the archive config of an entity's main table. */
package kd.bos.db.archive.config;

public class MainArchiveConfig extends ArchiveConfig {
    private final String archiveKey;
    private final int flags;

    MainArchiveConfig(String name, String table, String logicTable, String archiveKey, int flags, String primaryKey) {
        super(name, table, logicTable, primaryKey);
        this.archiveKey = archiveKey;
        this.flags = flags;
    }

    /** The real archive database key, or null. */
    @Override
    public String getArchiveKey() {
        return archiveKey;
    }

    /** The flags the config was made with (the archive layer's; 0 from this code). */
    public int getFlags() {
        return flags;
    }
}
