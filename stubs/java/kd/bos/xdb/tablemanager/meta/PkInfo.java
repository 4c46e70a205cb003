/*
 * Stand-in for the outside platform: a table's primary key (constraint name, optional alias, key columns in
 * order) as read from the database catalog; plain data.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

public class PkInfo {
    private String indexName;
    private String aliasName;
    private final List<IndexColumnString> columnNameList = new ArrayList<>();

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void addColumn(String column, boolean asc) {
        columnNameList.add(new IndexColumnString(column, asc));
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }
}
