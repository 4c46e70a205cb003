/*
 * Stand-in for the outside platform: the archive config of a table under a parent one (entry, link entry,
 * tracker, wb snapshot, language or group table), with the kind the caller marks it as.
 */
package kd.bos.db.archive.config;

public class ChildrenArchiveConfig extends ArchiveConfig {
    private enum Kind { TC, WB, LK, LANG, GROUP }

    private final String joinField;
    private final ArchiveConfig parent;
    private Kind kind;

    ChildrenArchiveConfig(String name, String table, String logicTable, String joinField, ArchiveConfig parent,
            String primaryKey) {
        super(name, table, logicTable, primaryKey);
        this.joinField = joinField;
        this.parent = parent;
    }

    /** The column of this table that holds the parent row's join value. */
    public String getJoinField() {
        return joinField;
    }

    public ArchiveConfig getParent() {
        return parent;
    }

    public void setTcTableConfig() {
        kind = Kind.TC;
    }

    public void setWbTableConfig() {
        kind = Kind.WB;
    }

    public void setLkTableConfig() {
        kind = Kind.LK;
    }

    public void setLangTableConfig() {
        kind = Kind.LANG;
    }

    public void setGroupTableConfig() {
        kind = Kind.GROUP;
    }

    public boolean isTcTableConfig() {
        return kind == Kind.TC;
    }

    public boolean isWbTableConfig() {
        return kind == Kind.WB;
    }

    public boolean isLkTableConfig() {
        return kind == Kind.LK;
    }

    public boolean isLangTableConfig() {
        return kind == Kind.LANG;
    }

    public boolean isGroupTableConfig() {
        return kind == Kind.GROUP;
    }
}
