/*
 * Stand-in for the outside platform: the index fields of a main table, by which archived rows are found again,
 * and whether its archived-pk table exists.
 */
package kd.bos.db.archive.config;

public class ArchiveIndexConfig {
    private final String table;
    private final String[] indexFields;
    private boolean indexTbExists;

    public ArchiveIndexConfig(String table, String[] indexFields) {
        this.table = table;
        this.indexFields = indexFields;
    }

    /** The main table. */
    public String getTable() {
        return table;
    }

    public String[] getIndexFields() {
        return indexFields;
    }

    public boolean isIndexTbExists() {
        return indexTbExists;
    }

    public void setIndexTbExists(boolean indexTbExists) {
        this.indexTbExists = indexTbExists;
    }
}
