/*
 * Stand-in for the outside platform: the DDL that creates one index, with the name of the index it copies; plain
 * data.
 */
package kd.bos.xdb.tablemanager.meta;

public class CreateIndexSqlInfo {
    private String indexName;
    private String createIndexSql;

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
