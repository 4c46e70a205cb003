/*
 * Reads table metadata for DM routes from Oracle-style dictionary views and turns it into Column,
 * PkInfo and index objects, overriding four lookups inherited from OracleMetaImpl. Index work
 * parses the DDL text from DBMS_METADATA.GET_DDL: it cuts each statement at its first ')', reads
 * the word between CREATE and INDEX, the name before " ON " and the parenthesised column list.
 * queryIndexInfos calls queryPkInfo itself so the primary-key index can be dropped from the
 * result, while createIndexSql needs the caller to supply that PkInfo. Table names are upper-cased
 * before every lookup so they match the stored dictionary names.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 * @Description 达梦
 */
public final class DMMetaImpl extends OracleMetaImpl {

    /**
     * Shared stateless instance, handed out by MetaFactory for DM routes.
     */
    public static final DMMetaImpl instance = new DMMetaImpl();

    @Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // Locale.ENGLISH keeps the case mapping fixed, so a default locale such as Turkish cannot
        // turn 'i' into a dotted capital that matches no table.
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append(" select c.column_name,c.data_type,c.data_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
        // The left join keeps columns that have no comment, which then get a null comment.
        sql.append(" from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
        // Ordering by column_id makes the list follow the table's own column order.
        sql.append(" where c.table_name= ? order by c.column_id ");
        return DB.query(dbRoute,
                ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{table}, rs -> {
                    List<Column> columnList = new ArrayList<>(50);
                    while (rs.next()) {
                        Column column = new Column();
                        String data_default = rs.getString("data_default");
                        // Leading and trailing whitespace around the default expression is
                        // dropped, and a null default stays null.
                        data_default = data_default != null ? data_default.trim() : data_default;
                        String column_name = rs.getString("column_name");
                        String data_type = rs.getString("data_type");
                        // Length, precision and scale are read as strings so that a null value
                        // becomes 0 instead of failing to parse.
                        long data_length = parseLongNullAsZero(rs.getString("data_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                        // Only the flag "Y" means nullable; any other value, including null, gives
                        // false.
                        boolean nullable = "Y".equals(rs.getString("nullable"));
                        int column_id = rs.getInt("column_id");
                        String comments = rs.getString("comments");

                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(data_type);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setDataDefault(data_default);
                        column.setColumnComment(comments);
                        columnList.add(column);
                    }
                    return columnList;
                });
    }


    @Override
	public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
        table = table.toUpperCase(Locale.ENGLISH);
        // Only constraints of type 'P' are read, ordered by position so a composite key keeps its
        // column order.
        String sql = "select cu.constraint_name,cu.column_name,au.index_name from user_cons_columns cu,user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = ? order by cu.position";

        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{table}, rs -> {
            PkInfo pkInfo = new PkInfo();
            // With no primary key no row comes back, and an empty PkInfo is returned.
            while (rs.next()) {
                String constraint_name = rs.getString("constraint_name");
                String column_name = rs.getString("column_name");
                String index_name = rs.getString("index_name");
                // Every row of one key carries the same constraint and index name, so overwriting
                // them on each row is harmless; both names are later compared when primary-key
                // indexes are skipped.
                pkInfo.setIndexName(constraint_name);
                pkInfo.setAliasName(index_name);
                pkInfo.addColumn(column_name, true);
            }
            return pkInfo;
        });
    }

    @Override
	public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String oriTable, String likeTable, PkInfo pkInfo, String suffix, String logicSuffix) {
        String table = oriTable.toUpperCase(Locale.ENGLISH);
        likeTable = likeTable.toUpperCase(Locale.ENGLISH);
        String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        // The list is filled inside the result-set callback and returned from it.
        List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
        // Indexes are read from likeTable, while the generated statements target oriTable.
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true), new Object[]{likeTable}, rs -> {
            while (rs.next()) {
                CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
                String createIndexSQL = rs.getString(1);
                // Statements where a quoted name ending in $$ comes right before ON are not
                // copied.
                if (createIndexSQL.indexOf("$$\" ON \"") != -1) {
                    continue;
                }
                // Everything after the first ')' is cut off, so the column list must contain no
                // other ')'. Example: CREATE UNIQUE INDEX "S"."IDX_A" ON "S"."T_A" ("FID" DESC)
                // plus storage clauses becomes the text ending at ("FID" DESC).
                String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
                StringBuilder sb = new StringBuilder(buf.length());
                int p1 = buf.indexOf("INDEX");
                int p2 = buf.indexOf(" ON ");
                // Offset 6 skips "CREATE", so this is the word before INDEX: UNIQUE in the
                // example, empty for a plain index.
                String indexType = buf.substring(6, p1).trim();
                if (indexType.equalsIgnoreCase("CLUSTER")) {
                    continue;
                }
                // p1 + 6 skips "INDEX ", giving "S"."IDX_A"; the last dot-separated part is then
                // passed through SQLUtil.unWrapSQLTableName.
                String indexNameStr = buf.substring(p1 + 6, p2);
                String[] indexNameArr = indexNameStr.split("\\.");
                String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                // The primary-key index is left out, matched case-insensitively against either the
                // constraint name or its backing index name.
                if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName()) || pkInfo.getAliasName() != null && oriIndexName.equalsIgnoreCase(pkInfo.getAliasName())) {
                    continue;
                }
                // Keeps "CREATE [UNIQUE] INDEX " and replaces the schema-qualified name that
                // followed.
                sb.append(buf, 0, p1 + 6);
                String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(suffix, logicSuffix);
                // The target table is written without a schema, and the column list is taken from
                // the first '(' on.
                sb.append(indexName).append(" ON ").append(table.toUpperCase(Locale.ENGLISH)).append(' ');
                sb.append(buf.substring(buf.indexOf('(')));
                // The entry records the like-table's original index name alongside the SQL that
                // uses the new archive name.
                createIndexSqlInfo.setIndexName(oriIndexName);
                createIndexSqlInfo.setCreateIndexSql(sb.toString());
                createIndexSqlInfoList.add(createIndexSqlInfo);
            }
            return createIndexSqlInfoList;
        });
    }

    @Override
	public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
        likeTable = likeTable.toUpperCase(Locale.ENGLISH);
        // The like-table's primary key is looked up first so that its index can be skipped below.
        PkInfo pkInfo = queryPkInfo(dbRoute, likeTable);
        String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true), new Object[]{likeTable.toUpperCase(Locale.ENGLISH)}, rs -> {
            List<IndexInfo> indexInfoList = new ArrayList<>(50);
            while (rs.next()) {
                IndexInfo indexInfo = new IndexInfo();
                String returnCreateSQL = rs.getString(1);
                if (returnCreateSQL.indexOf("$$\" ON \"") != -1) {
                    continue;
                }
                int p1 = returnCreateSQL.indexOf(")");
                String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);
                // The stored statement keeps the original index name and table.
                indexInfo.setCreateIndexSql(createIndexSQL);
                //INDEX p1 ON t1
                int p2 = createIndexSQL.indexOf("INDEX");
                // UNIQUE, or empty for a plain index
                String uniqueStr = createIndexSQL.substring(6, p2).trim();

                // UNIQUE is matched case-sensitively, while CLUSTER is matched ignoring case; a
                // cluster row is skipped before it is added.
                if (uniqueStr.equals("UNIQUE")) {
                    indexInfo.setUnique(true);
                }
                //CLUSTER p1 ON t1
                if (uniqueStr.equalsIgnoreCase("CLUSTER")) {
                    continue;
                }
                int p3 = createIndexSQL.indexOf(" ON ");
                String indexNameStr = createIndexSQL.substring(p2 + 6, p3);
                String[] indexNameArr = indexNameStr.split("\\.");
                String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName()) || pkInfo.getAliasName() != null && oriIndexName.equalsIgnoreCase(pkInfo.getAliasName())) {
                    continue;
                }
                indexInfo.setIndexName(oriIndexName);
                int p4 = createIndexSQL.indexOf('(');
                // The text between the first '(' and the first ')' is the column list; quotes are
                // removed and it is split on commas, so ("FID" DESC,"FNAME") gives "FID DESC" and
                // "FNAME".
                String columnList = createIndexSQL.substring(p4 + 1, p1);
                String[] columnArray = columnList.replace("\"", "").split(",");
                for (String columnDesc : columnArray) {
                    // The flag passed to IndexColumnString only records whether a direction word
                    // followed the name: FID DESC gets false, FNAME gets true, and an explicit ASC
                    // also gets false.
                    String[] column = columnDesc.trim().trim().split(" ");
                    IndexColumnString columnString = null;
                    // column[1] is: DESC or ASC
                    if (column.length > 1) {
                        columnString = new IndexColumnString(column[0], false);
                    } else {
                        columnString = new IndexColumnString(column[0], true);
                    }
                    indexInfo.addIndexColumn(columnString);
                }
                indexInfoList.add(indexInfo);
            }
            return indexInfoList;
        });
    }
}
