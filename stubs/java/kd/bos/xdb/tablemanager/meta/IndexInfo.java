/*
 * Stand-in for the outside platform: an index of a table (name, columns, uniqueness, kind, and the DDL it was
 * read from) as read from the database catalog; plain data.
 */
package kd.bos.xdb.tablemanager.meta;

public class IndexInfo extends PkInfo {
    private String createIndexSql;
    private boolean unique;
    private boolean primary;
    private String indexType;

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public void addIndexColumn(IndexColumnString column) {
        getColumnNameList().add(column);
    }
}
