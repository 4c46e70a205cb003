/*
 * Reads and writes SQL Server table metadata for archive tables by querying the catalog views for
 * columns, the primary key and indexes, and by building or running DDL. Columns from queryColumns
 * have their default text cleaned and their length set from the precision, and getColumnDesc turns
 * each one back into a column clause for createTableSql and addColumn. Indexes read by
 * queryIndexInfos from a template table feed createIndexSql and addIndex, which skip nothing but
 * primary keys. The primary key is rebuilt separately through queryPkInfo and createPkIndexSql.
 * Most statements pass through ArchiveUtil.wrapSQL with both flags true, while queryIndexInfos
 * instead goes through a no-sharding hint and KSQL.dialect.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public final class MsSqlMetaImpl extends MetaAbs {

    /**
     * The single shared instance; the class declares no other fields, so calls share no state
     * through it.
     */
    public static final MsSqlMetaImpl instance = new MsSqlMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // The name is lowercased before it is bound to D.NAME, whereas queryPkInfo and
        // queryIndexInfos bind the name exactly as passed.
        table = table.toLowerCase();
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT A.NAME column_name,B.NAME data_type,A.MAX_LENGTH data_length, COLUMNPROPERTY(A.object_id,A.NAME,'PRECISION') data_precision, ");
        sql.append(" ISNULL(COLUMNPROPERTY(A.object_id,A.NAME,'SCALE'),0) data_scale, A.is_nullable nullable,ISNULL(E.TEXT,'') data_default, ");
        sql.append(" ISNULL(G.[VALUE],'') column_comment,A.column_id column_id ");
        // sys.types gives the type name, sys.objects limits rows to user tables ('U') in the
        // caller's default schema, syscomments gives the default's text, and extended_properties
        // gives the comment; ISNULL turns a missing scale, default or comment into 0 or ''.
        sql.append(" FROM sys.columns A LEFT JOIN sys.types B ON A.user_type_id = B.user_type_id ");
        sql.append(" INNER JOIN sys.objects D ON A.object_id = D.object_id AND D.TYPE = 'U' ");
        sql.append(" LEFT JOIN syscomments E ON A.default_object_id =E.id ");
        sql.append(" LEFT JOIN sys.extended_properties G ON A.object_id = G.major_id AND A.column_id = G.minor_id ");
        sql.append(" WHERE D.NAME = ? AND D.schema_id = SCHEMA_ID() ");
        // Ordering by column_id keeps the list in table order, so createTableSql rebuilds the
        // columns in the same sequence.
        sql.append(" ORDER BY A.object_id ,A.column_id ");
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{table}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            while (rs.next()) {
                Column column = new Column();
                String column_name = rs.getString("column_name");
                String dataType = rs.getString("data_type");
                // Precision and scale are read as strings and passed to parseIntNullAsZero. For
                // nvarchar(50), max_length is 100 bytes while the precision is 50.
                int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                // Only the text "1" counts as nullable; any other value, including null, later
                // yields NOT NULL in getColumnDesc.
                boolean nullable = "1".equals(rs.getString("nullable"));
                int column_id = rs.getInt("column_id");
                String column_comment = rs.getString("column_comment");
                String column_default = rs.getString("data_default");
                // The raw default text from syscomments is reduced by decorateDataDefault; an
                // empty text becomes null, so getColumnDesc then writes no DEFAULT clause.
                column_default = decorateDataDefault(column_default);

                column.setColumnId(column_id);
                column.setColumnName(column_name);
                column.setDataType(dataType);
                column.setDataDefault(column_default);
                // the data length is taken from the precision, not from max_length
                column.setDataLength(data_precision);
                column.setDataPrecision(data_precision);
                column.setDataScale(data_scale);
                column.setNullable(nullable);
                column.setColumnComment(column_comment);
                columnList.add(column);
            }
            return columnList;
        });
    }

    /**
     * Strips the pair of parentheses SQL Server wraps a default's text in, and the second pair
     * around a number. For example "((0))" gives "0", "('abc')" gives "'abc'", "('')" gives "''"
     * and "(getdate())" gives "getdate()". Returns null when the input is null or empty.
     */
    private String decorateDataDefault(Object dataDefaultStr) {
        if (dataDefaultStr != null) {
            String dataDefault = String.valueOf(dataDefaultStr);
            if (dataDefault.length() > 0) {
                // The first and last characters are dropped unconditionally, so the text is
                // expected to arrive wrapped in one pair of parentheses.
                String inner = dataDefault.substring(1, dataDefault.length() - 1);
                // Only a parenthesised number loses its second pair: "((-1.5))" gives inner
                // "(-1.5)" and then "-1.5", while "(('x'))" keeps "('x')" because quotes fail the
                // pattern.
                return inner.matches("\\(-?[0-9.]+\\)") ? inner.substring(1, inner.length() - 1) : inner;
            }
        }
        return null;
    }

    @Override
    public void addColumn(DBRoute dbRoute, String table, Column column) {

        StringBuilder addColumnSql = new StringBuilder(1024);
        // Unlike most methods here, the table name is used as passed, without lowercasing.
        addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(), true, true));
    }


    @Override
    public String createTableSql(String table, List<Column> columnList) {
        table = table.toLowerCase();
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Column clauses are joined by commas in list order, e.g. "CREATE TABLE t(fid bigint NOT
        // NULL,fname nvarchar(50) NULL DEFAULT ' ')"; an empty list gives "CREATE TABLE t()".
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column, false));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    @Override
    public String alterCommentSql(String table, Column column) {
        StringBuilder sql = new StringBuilder();

        sql.append("EXEC sys.sp_addextendedproperty ");
        sql.append("@name = 'MS_Description', ");
        // Single quotes are doubled so "it's" becomes N'it''s'; String.valueOf turns a null
        // comment into the text "null".
        sql.append("@value = N'").append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("', ");
        sql.append("@level0type = N'schema', ");
        // The schema is fixed to dbo here, while the metadata queries resolve the schema with
        // SCHEMA_ID().
        sql.append("@level0name = N'dbo', ");
        sql.append("@level1type = N'table', ");
        sql.append("@level1name = N'").append(table).append("', ");
        sql.append("@level2type = N'column', ");
        sql.append("@level2name = N'").append(column.getColumnName()).append("'; ");

        return sql.toString();
    }

    @Override
    public String getColumnDesc(Column column, boolean isAddColumn) {
        StringBuilder columnDesc = new StringBuilder(1024);

        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        // Case labels are lowercase and a string switch is case-sensitive, so a type such as
        // "NUMERIC", as produced by convertDialectToKsqlDataType, falls to default and gets no
        // size.
        switch (dataType) {
            case "numeric":
            case "decimal":
                // Precision 23 and scale 10 give "decimal(23,10)", scale 0 with precision 18 gives
                // "decimal(18)", and both zero leave plain "decimal".
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            case "varbinary":
            case "varchar":
            case "nvarchar":
            case "nchar":
            case "char":
            case "binary":
                // The length here comes from setDataLength, which queryColumns fills from the
                // precision. A length of 0 leaves the type without a size; -1 is a max type.
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength == -1 ? "max" : String.valueOf(dataLength)).append(')');
                }
                break;
            default:
                break;
        }

        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        // A DEFAULT clause is written only for non-empty text; a default of only whitespace is
        // written as ' ', so "fqty decimal(23,10) NOT NULL" with default "0" gains " DEFAULT 0".
        if (column.getDataDefault() != null && column.getDataDefault().toString().length() > 0) {
            columnDesc.append(" DEFAULT ");
            String dataDefault = String.valueOf(column.getDataDefault());
            columnDesc.append(dataDefault.trim().length() == 0 ? "' '" : dataDefault);
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT i.name AS index_name, c.name AS column_name,i.is_unique,i.is_primary_key ");
        queryIndexSql.append("FROM sys.indexes i ");
        queryIndexSql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id ");
        queryIndexSql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        queryIndexSql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        queryIndexSql.append("WHERE t.name = ? AND t.schema_id = SCHEMA_ID() AND i.is_primary_key = 1 order by i.index_id, ic.index_column_id ");
        // The filter keeps only the primary key's rows, ordered by key position; each row
        // overwrites the same index name, and no rows leave an empty PkInfo with no name set.
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql.toString(), true, true), new Object[]{table}, (rs) -> {
            PkInfo pkInfo = new PkInfo();
            while (rs.next()) {
                String constraint_name = rs.getString(1);
                String column_name = rs.getString(2);
                pkInfo.setIndexName(constraint_name);
                pkInfo.addColumn(column_name, true);
            }
            return pkInfo;
        });
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        table = table.toLowerCase();
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
        // The constraint name is derived from the source key's name through ArchiveName with both
        // suffixes, while the columns keep the order held in pkInfo.
        String indexName = ArchiveName.of(constraint_name).getArchiveIndex(strSuffix, logicSuffix);
        createTablePK.append(indexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            String column = pkInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }


    @Override
    public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        // Indexes are read from likeTable and recreated on table under their original names; the
        // primary key is skipped because createPkIndexSql builds it as a constraint.
        List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute, likeTable);
        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<>(indexInfoList.size());
        for (IndexInfo indexInfo : indexInfoList) {
            if (indexInfo.isPrimary()) {
                continue;
            }

            CreateIndexSqlInfo createIndex = assembleCreateIndexSql(indexInfo, table);
            createIndexSqlInfos.add(createIndex);
        }
        return createIndexSqlInfos;
    }

    /**
     * 组装建立索引sql
     */
    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String table) {
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();
        createIndexSql.append("CREATE  ");
        if (indexInfo.isUnique()) {
            createIndexSql.append("UNIQUE ");
        }
        // A unique two-column index gives "CREATE  UNIQUE INDEX idx_a ON t (fa,fb)"; included
        // columns never reach here because queryIndexInfos filters them out.
        createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");
        int n = indexInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            String column = indexInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createIndexSql.append(",");
            }
            createIndexSql.append(column);
        }
        createIndexSql.append(")");

        CreateIndexSqlInfo createIndex = new CreateIndexSqlInfo();
        createIndex.setIndexName(indexName);
        createIndex.setCreateIndexSql(createIndexSql.toString());
        return createIndex;
    }

    @Override
    public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT i.name AS index_name, c.name AS column_name,i.is_unique,i.is_primary_key ");
        queryIndexSql.append("FROM sys.indexes i ");
        queryIndexSql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id ");
        queryIndexSql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        queryIndexSql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        // All indexes of the table are returned, the primary key included; is_included_column = 0
        // keeps only key columns, ordered per index by key position.
        queryIndexSql.append("WHERE t.name = ? AND t.schema_id = SCHEMA_ID() AND ic.is_included_column = 0 order by i.index_id, ic.index_column_id ");
        // This query uses the no-sharding hint and KSQL.dialect rather than ArchiveUtil.wrapSQL as
        // the other statements do.
        String queryIndexStr = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql.toString()));
        return DB.query(dbRoute, queryIndexStr, new Object[]{likeTable}, (rs) -> {
            try {
                List<IndexInfo> indexInfoList = new ArrayList<>(50);
                // Rows are grouped by index name in the map, while the list keeps first-seen
                // order, which follows index_id.
                Map<String, IndexInfo> indexInfoMap = new HashMap<>();
                while (rs.next()) {
                    String indexName = rs.getString(1);
                    String columnName = rs.getString(2);
                    if (indexInfoMap.get(indexName) == null) {
                        IndexInfo indexInfo = new IndexInfo();
                        indexInfoList.add(indexInfo);
                        indexInfo.setIndexName(indexName);
                        // The unique and primary flags are read only from an index's first row,
                        // since they repeat on every row of that index.
                        int is_unique = rs.getInt(3);
                        int is_primary_key = rs.getInt(4);
                        if (1 == is_unique) {
                            indexInfo.setUnique(true);
                        } else {
                            indexInfo.setUnique(false);
                        }
                        if (1 == is_primary_key) {
                            indexInfo.setPrimary(true);
                        } else {
                            indexInfo.setPrimary(false);
                        }
                        indexInfoMap.put(indexName, indexInfo);
                    }
                    indexInfoMap.get(indexName).addColumn(columnName, true);
                }
                return indexInfoList;
            } catch (SQLException e) {
                // A SQLException from the result set is rethrown through ExceptionUtil.wrap, since
                // the row handler cannot declare it.
                throw ExceptionUtil.wrap(e);
            }
        });
    }

    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        table = table.toLowerCase();
        // SQL Server's DROP INDEX name ON table form is used here; a primary key, being a
        // constraint, goes through dropPkIndex instead.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index + " on  " + table, true, true));
    }


    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        table = table.toLowerCase();
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop constraint " + index, true, true));
    }



    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
        table = table.toLowerCase();
        // The statement comes from the same builder as createIndexSql, so the index keeps the name
        // stored in the IndexInfo.
        String createIndexSql = assembleCreateIndexSql(index, table).getCreateIndexSql();
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
    }


    @Override
    public void renameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException {
        tableName = tableName.toLowerCase();
        // Both names are lowercased and placed inside single-quoted literals passed to sp_rename.
        backName = backName.toLowerCase();
        //sp_rename "原表名","新表名";
        String sql = "EXEC sp_rename '" + tableName + "' , '" + backName + "';";
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
    }


    @Override
    public void convertDialectToKsqlDataType(Column column) {
        String dataType = column.getDataType();
        String ksqlType = column.getDataType();
        // Names match case-insensitively and map to uppercase forms: INT4 becomes SMALLINT,
        // INTEGER becomes INT, INT8 becomes BIGINT and TIMESTAMP becomes DATETIME. An unlisted
        // name such as "int" or "bit" stays exactly as given.
        if (dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("INT4")) {
            ksqlType = "SMALLINT";
        } else if (dataType.equalsIgnoreCase("INTEGER")) {
            ksqlType = "INT";
        } else if (dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INT8")) {
            ksqlType = "BIGINT";
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            ksqlType = "NCHAR";
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            ksqlType = "VARCHAR";
        } else if (dataType.equalsIgnoreCase("NVARCHAR")) {
            ksqlType = "NVARCHAR";
        } else if (dataType.equalsIgnoreCase("NTEXT")) {
            ksqlType = "NTEXT";
        } else if (dataType.equalsIgnoreCase("TEXT")) {
            ksqlType = "TEXT";
        } else if (dataType.equalsIgnoreCase("IMAGE")) {
            ksqlType = "IMAGE";
        } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
            ksqlType = "DATETIME";
        } else if (dataType.equalsIgnoreCase("NUMERIC")) {
            ksqlType = "NUMERIC";
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            ksqlType = "DECIMAL";
        }
        column.setDataType(ksqlType);
    }

}
