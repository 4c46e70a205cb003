/*
 * Stand-in for the outside platform: the index fields of a main table, by which archived rows are found again,
 * and whether its archived-pk table exists.
 */
package kd.bos.db.archive.config;

public class ArchiveIndexConfig {
    private final String[] indexFields;
    private boolean indexTbExists;

    public ArchiveIndexConfig(String table, String[] indexFields) {
        this.indexFields = indexFields;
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
