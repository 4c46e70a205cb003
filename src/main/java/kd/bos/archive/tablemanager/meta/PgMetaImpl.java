/*
 * Reads and writes PostgreSQL table metadata for archiving. Columns come from information_schema
 * joined with pg_catalog, primary keys from pg_constraint and key_column_usage, and indexes from
 * pg_index, with their DDL fetched through pg_get_indexdef. Table names are lower-cased with the
 * English locale before use, which matches how PostgreSQL folds unquoted identifiers. The read
 * methods return Column, PkInfo and IndexInfo objects that feed the SQL builders: getColumnDesc
 * serves CREATE TABLE and ALTER TABLE ADD, and assembleCreateIndexSql rewrites an index definition
 * to an archive index name on a target table. Every statement passes through ArchiveUtil.wrapSQL
 * before DB.query or DB.execute.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public final class PgMetaImpl extends MetaAbs {

    /**
     * Shared instance; the methods keep no per-call state in fields, so one object serves all
     * callers.
     */
    public static final PgMetaImpl instance = new PgMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // The name is compared with = against information_schema and pg_class, where unquoted
        // names are stored in lower case, so a mixed-case argument would otherwise match nothing.
        table=table.toLowerCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append(" select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
        // The comment is looked up by the table oid (schema-qualified name cast to regclass) and
        // the column ordinal; it is null when the column has none.
        sql.append(" ,col_description((table_schema||'.'||table_name)::regclass::oid, ordinal_position) as column_comment ");
        // pg_attribute, matched on attnum = ordinal_position, supplies the type oid, and pg_type
        // supplies typname. data_type is therefore the internal name such as int4, bpchar, varchar
        // or numeric, not information_schema's long form.
        sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
        sql.append(" where  table_schema = current_schema () and s.table_name = c.relname and s.ordinal_position = a.attnum ");
        // Restricting pg_class to current_schema() keeps same-named tables in other schemas from
        // adding duplicate rows.
        sql.append(" and c.relnamespace = (select oid from pg_namespace where nspname = current_schema ()) ");
        sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name=? order by s.ordinal_position ");


        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] { table }, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            while (rs.next()) {
                Column column = new Column();
                String column_name = rs.getString("column_name");
                String dataType = rs.getString("data_type");
                // Non-character types have a null maximum length, which becomes 0 here;
                // getColumnDesc then appends no length suffix.
                long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                // is_nullable holds the text YES or NO, so any other value, including null, gives
                // false.
                boolean nullable = "YES".equals(rs.getString("is_nullable"));
                int column_id = rs.getInt("ordinal_position");
                String column_default = rs.getString("column_default");
                String column_comment = rs.getString("column_comment");
                column.setColumnId(column_id);
                column.setColumnName(column_name);
                column.setDataType(dataType);
                column.setDataDefault(column_default);
                column.setDataLength(data_length);
                column.setDataPrecision(data_precision);
                column.setDataScale(data_scale);
                column.setNullable(nullable);
                column.setColumnComment(column_comment);
                columnList.add(column);
            }
            return columnList;
        });
    }

    @Override
    public void addColumn(DBRoute dbRoute, String table, Column column) {
        // Builds ALTER TABLE t ADD <desc> with isAddColumn true, so a default such as 'A'::bpchar
        // is written as 'A'.
        table=table.toLowerCase(Locale.ENGLISH);
        // add column
        StringBuilder addColumnSql = new StringBuilder(1024);
        addColumnSql.append("alter table ").append(table);
        addColumnSql.append(" add ").append(getColumnDesc(column, true));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(), true, true));
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        table=table.toLowerCase(Locale.ENGLISH);
        // Only builds the statement. Columns appear in list order, separated by commas, with no
        // key clause; the primary key is added separately through createPkIndexSql. For example,
        // two columns give CREATE TABLE t(fid int8 NOT NULL,fname varchar(50) NULL).
        StringBuilder createTableSQL = new StringBuilder(1024);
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
        table=table.toLowerCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append("COMMENT ON COLUMN ");
        // Only the table name is lower-cased; the column name is appended exactly as stored in the
        // Column.
        sql.append(table).append(".").append(column.getColumnName());
        sql.append("  IS '");
        // single quotes inside the comment are doubled for the SQL literal
        sql.append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("'");
        return sql.toString();
    }

    /**
     * 拼接字段
     */
    @Override
    public String getColumnDesc(Column column, boolean isAddColumn) {
        // The data type must be non-null, because the switch below throws NullPointerException on
        // a null string.
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        switch (dataType) {
            // For numeric, a non-zero scale gives (p,s), for example precision 23 and scale 10
            // give numeric(23,10). A zero scale with non-zero precision gives numeric(10). Both
            // zero leave plain numeric.
            case "numeric":
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            default:
                // Any other type gets its length only when non-zero: varchar of length 50 becomes
                // varchar(50), while int8 with length 0 stays int8.
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        // A default is written only when it is non-null and its text is non-empty.
        if ((null != column.getDataDefault()) && (column.getDataDefault().toString().length() > 0)) {
            columnDesc.append(" DEFAULT ");
            String dataDefault = String.valueOf(column.getDataDefault());
            if (isAddColumn) {
                //删除 ::bpchar 及后面内容
                int seq = dataDefault.indexOf("::");
                // Example: '0'::bpchar has "::" at index 3, so '0' is kept. When "::" is absent
                // (index -1) or at position 0, the whole text is kept.
                columnDesc.append(dataDefault, 0, seq > 0 ? seq : dataDefault.length());
            } else {
                // For CREATE TABLE the default is kept verbatim, casts included. Text made only of
                // whitespace is replaced by the one-space literal ' '.
                columnDesc.append((dataDefault.trim().length() == 0) ? "' '" : dataDefault);
            }
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
        table=table.toLowerCase(Locale.ENGLISH);
        // Step one finds the name of the table's 'p' constraint in the current schema. Without a
        // primary key, an empty PkInfo with a null name and no columns is returned.
        String pkSql = "select b.conname from pg_class a,pg_constraint b where a.oid=b.conrelid and a.relname =? and b.contype = 'p'"
                + " and a.relnamespace = (select oid from pg_namespace where nspname = current_schema ())";
        String pkName = DB.query(dbRoute, ArchiveUtil.wrapSQL(pkSql, true, true), new Object[] { table }, rs -> {
            // A table has at most one primary key, so only the first row is read.
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
        PkInfo pkInfo = new PkInfo();
        if (pkName != null) {
            // The lookup is by constraint name within current_schema(), in key column order.
            String columnSql = "select constraint_name,column_name from information_schema.key_column_usage  where table_schema = current_schema () and constraint_name = ? order by ordinal_position";
            return DB.query(dbRoute, ArchiveUtil.wrapSQL(columnSql, true, true), new Object[] { pkName }, rs -> {
                while (rs.next()) {
                    String constraint_name = rs.getString("constraint_name");
                    String column_name = rs.getString("column_name");
                    // Every row carries the same constraint name, so repeated setting leaves that
                    // name.
                    pkInfo.setIndexName(constraint_name);
                    pkInfo.addColumn(column_name, true);
                }
                return pkInfo;
            });
        }
        return pkInfo;
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        table=table.toLowerCase(Locale.ENGLISH);
        StringBuilder createTablePK = new StringBuilder(256);
        // Produces ALTER TABLE t ADD CONSTRAINT <archive name> PRIMARY KEY(c1,c2). The archive
        // name is derived from the source key name and the two suffixes, and the columns follow
        // PkInfo order, which queryPkInfo fills by key position.
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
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
        // table is not reassigned here because the lambda below captures it and Java requires a
        // captured local to be effectively final; assembleCreateIndexSql lower-cases it instead.
        likeTable=likeTable.toLowerCase(Locale.ENGLISH);
        // query out indexs
        List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);

        // The index name is spliced into the text as a regclass literal rather than bound as a
        // parameter. Matcher.quoteReplacement stops a $ or \ in the name from being read as a
        // group reference by replaceFirst.
        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
        for (String indexName : indexNameList) {
            // The primary key's index is skipped because createPkIndexSql recreates it. When there
            // is no key, getIndexName() is null, equalsIgnoreCase(null) is false, and no index is
            // skipped.
            if (indexName.equalsIgnoreCase(pkInfo.getIndexName())) {
                continue;
            }
            CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
            createIndexSqlInfo.setIndexName(indexName);
            String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
            String createIndexSql = DB.query(dbRoute, ArchiveUtil.wrapSQL(queryCreateSql, true, true), (ResultSet rs) -> {
                if (rs.next()) {
                    String returnCreateSql = rs.getString(1);
                    return assembleCreateIndexSql(returnCreateSql,table,strSuffix,logicSuffix);
                }
                return null;
            });
            // If pg_get_indexdef returns no row, the entry is still added with a null statement.
            createIndexSqlInfo.setCreateIndexSql(createIndexSql);
            createIndexSqlInfoList.add(createIndexSqlInfo);
        }
        return createIndexSqlInfoList;
    }

    /**
     * Rewrites a pg_get_indexdef result for another table. For "CREATE UNIQUE INDEX idx_a ON t_src
     * USING btree (fid)", the prefix up to INDEX is "CREATE UNIQUE ", and the text between INDEX
     * plus 6 characters and the first ON is idx_a. The result is "CREATE UNIQUE  INDEX <archive
     * name> ON <table> USING btree (fid)", with the original table reference dropped.
     */
    private String assembleCreateIndexSql(String returnCreateSql, String table, String strSuffix, String logicSuffix) {
        table=table.toLowerCase(Locale.ENGLISH);
        StringBuilder sb = new StringBuilder(returnCreateSql.length());
        int indexPos = returnCreateSql.indexOf("INDEX");
        int onPos = returnCreateSql.indexOf("ON");
        int usingPos = returnCreateSql.indexOf("USING");
        //原索引名称
        String oriIndexName = ArchiveUtil.unWrapSQLTableName(returnCreateSql.substring(indexPos + 6, onPos).trim());
        //替换归档索引名
        String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(strSuffix, logicSuffix);
        sb.append(returnCreateSql, 0, indexPos).append(" INDEX ").append(indexName);
        sb.append(" ON ").append(table).append(' ');
        sb.append(returnCreateSql.substring(usingPos));
        return sb.toString();
    }

    /**
     * 获取有关索引信息
     *
     * @param dbRoute
     * @param likeTable
     * @return IndexInfo
     */
    @Override
    public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
        likeTable=likeTable.toLowerCase(Locale.ENGLISH);
        List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);

        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        for (String indexName : indexNameList) {
            IndexInfo indexInfo = new IndexInfo();
            indexInfoList.add(indexInfo);
            indexInfo.setIndexName(indexName);
            String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));

            DB.query(dbRoute, ArchiveUtil.wrapSQL(queryCreateSql, true, true), (ResultSet rs) -> {
                while (rs.next()) {
                    String returnCreateSql = rs.getString(1);
                    indexInfo.setCreateIndexSql(returnCreateSql);
                    int indexPos = returnCreateSql.indexOf("INDEX");
                    // "CREATE" is 6 characters long, so the text between it and INDEX is "UNIQUE"
                    // for a unique index and empty otherwise.
                    String uniqueStr = returnCreateSql.substring(6, indexPos).trim();
                    if (uniqueStr.equals("UNIQUE")) {
                        indexInfo.setUnique(true);
                    }
                    // Only the first pair of parentheses is parsed, so expression indexes with
                    // nested parentheses lose their later columns.
                    int openParen = returnCreateSql.indexOf('(');
                    int closeParen = returnCreateSql.indexOf(')');
                    String columnList = returnCreateSql.substring(openParen + 1, closeParen);
                    String[] columnArray = columnList.split(",");
                    for (String columnDesc : columnArray) {
                        // Example: "(fid, fdate DESC)" gives fid as a single word with flag true
                        // and fdate with an extra word with flag false.
                        String[] column = columnDesc.trim().split(" ");
                        IndexColumnString columnString = column.length > 1 ? new IndexColumnString(column[0], false) :
                          new IndexColumnString(column[0], true);
                        indexInfo.addIndexColumn(columnString);
                    }
                }
                return null;
            });
        }
        return indexInfoList;
    }

    /**
     * Returns the names of all indexes (relkind 'i') on the table, primary and unique ones
     * included. Only the first selected column is read, and the order is unspecified because there
     * is no ORDER BY.
     */
    private List<String> queryIndexNameList(DBRoute dbRoute, String likeTable) {
        likeTable=likeTable.toLowerCase(Locale.ENGLISH);
        // Only the table of current_schema() is matched, not same-named tables in other schemas.
        String queryIndexNameSql = "select i.relname,ix.indisunique,ix.indisprimary,ix.indkey from pg_class i, pg_index ix,pg_class t where i.relkind = 'i' and i.oid = ix.indexrelid  and t.oid = ix.indrelid and t.relname = ? "
                + " and t.relnamespace = (select oid from pg_namespace where nspname = current_schema ()) ";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexNameSql, true, true), new Object[] { likeTable }, rs -> {
            List<String> indexNames = new ArrayList<>(50);
            while (rs.next()) {
                String indexName = rs.getString(1);
                indexNames.add(indexName);
            }
            return indexNames;
        });
    }

    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        table=table.toLowerCase(Locale.ENGLISH);
        // The statement names only the index, so PostgreSQL resolves it through the search path,
        // not through the given table.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index, true, true));

    }

    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        table=table.toLowerCase(Locale.ENGLISH);
        // A primary key is a constraint, so it is removed with ALTER TABLE ... DROP CONSTRAINT
        // rather than DROP INDEX.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop constraint " + index, true, true));
    }

    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
        table=table.toLowerCase(Locale.ENGLISH);
        // Reuses the definition stored by queryIndexInfos, renaming the index through ArchiveName
        // with a null suffix and an empty logic suffix and pointing it at table.
        String createIndexSql = assembleCreateIndexSql(index.getCreateIndexSql(), table, null, "");
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
    }

    @Override
    public void renameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException {
        tableName=tableName.toLowerCase(Locale.ENGLISH);
        backName=backName.toLowerCase(Locale.ENGLISH);
        // backName becomes the table's new name; both names are lower-cased first.
        String sql = "alter table " + tableName + " rename to " + backName;
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
    }

    @Override
    public void convertDialectToKsqlDataType(Column column) {
        // Maps PostgreSQL type names to KSQL names case-insensitively and in place, keeping any
        // unmatched type. With the typname values from queryColumns, int4 becomes INT, bpchar
        // becomes CHAR, varchar becomes NVARCHAR and text becomes NCLOB. A null type throws at the
        // first comparison.
        final String dataType = column.getDataType();
        String ksqlType = column.getDataType();
        if (dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("INT2")) {
            ksqlType = "SMALLINT";
        } else if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("INT4")) {
            ksqlType = "INT";
        } else if (dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INT8")) {
            ksqlType = "BIGINT";
        } else if (dataType.equalsIgnoreCase("CHAR") || dataType.equalsIgnoreCase("BPCHAR")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("CHARACTER")) {
            ksqlType = "NCHAR";
        } else if (dataType.equalsIgnoreCase("CHARACTER VARYING")) {
            ksqlType = "VARCHAR";
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            ksqlType = "NVARCHAR";
        } else if (dataType.equalsIgnoreCase("TEXT")) {
            ksqlType = "NCLOB";
        } else if (dataType.equalsIgnoreCase("BYTEA")) {
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
            ksqlType = "DATETIME";
        } else if (dataType.equalsIgnoreCase("NUMERIC")) {
            ksqlType = "DECIMAL";
        }
        column.setDataType(ksqlType);

    }
}
