/*
 * Stand-in for the outside platform: one table of an entity that the archive layer moves and routes: the main
 * table, or a child table linked to a parent one. Configs are compared by identity.
 */
package kd.bos.db.archive.config;

public abstract class ArchiveConfig {
    private final String name;
    private final String table;
    private final String logicTable;
    private final String primaryKey;

    ArchiveConfig(String name, String table, String logicTable, String primaryKey) {
        this.name = name;
        this.table = table;
        this.logicTable = logicTable;
        this.primaryKey = primaryKey;
    }

    /**
     * The main table of an entity. {@code archiveTable} is the table plus the logic suffix; the archive key and
     * the flags are the archive layer's own and not kept here.
     */
    public static ArchiveConfig table(String name, String table, String archiveTable, String archiveKey,
            int flags, String primaryKey) {
        return new MainArchiveConfig(name, table, archiveTable, primaryKey);
    }

    /** A table whose {@code joinField} holds the {@code parentJoinField} value of its parent's row. */
    public static ArchiveConfig childrenTable(String name, String table, String archiveTable, String joinField,
            String parentJoinField, ArchiveConfig parent, String primaryKey) {
        return new ChildrenArchiveConfig(name, table, archiveTable, joinField, parent, primaryKey);
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    /** The table plus the logic suffix: the table's name in the archive database. */
    public String getLogicTable() {
        return logicTable;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
