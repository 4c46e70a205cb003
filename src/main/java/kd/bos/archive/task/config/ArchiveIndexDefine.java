/*
 * Holds one archive index entry as a table name, a field name and a field type, all fixed at
 * construction.
 */
package kd.bos.archive.task.config;

public final class ArchiveIndexDefine {

    private final String table;

    private final String field;

    private final ArchiveFieldType type;

    public ArchiveIndexDefine(String table, String field, ArchiveFieldType type) {
        // Names are trimmed and lower-cased here, so the getters always return normalized names; a
        // null table or field throws NullPointerException.
        this.table = table.trim().toLowerCase();
        this.field = field.trim().toLowerCase();
        this.type = type;
    }

    public String getTable() {
        return table;
    }

    public String getField() {
        return field;
    }

    public ArchiveFieldType getType() {
        return type;
    }
}
