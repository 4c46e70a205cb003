/*
 * Reads table metadata for archiving from an Oracle-style data dictionary (user_tab_columns,
 * user_indexes, all_ind_columns) and inherits the other statement builders from OracleMetaImpl.
 * Table names are upper-cased with the English locale before lookup. queryIndexInfos groups
 * one-row-per-column results into IndexInfo objects. createIndexSql turns each of them except the
 * primary key into a CREATE INDEX statement on the target table under an archive index name, built
 * from the column list rather than from stored DDL.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public final class YasdbMetaImpl extends OracleMetaImpl {
  /**
   * Shared instance; no per-call state is kept in fields.
   */
  public static final YasdbMetaImpl instance = new YasdbMetaImpl();

  @Override
  public List<Column> queryColumns(DBRoute dbRoute, String table) {
    table = table.toUpperCase(Locale.ENGLISH);
    StringBuilder sql = new StringBuilder();
    sql.append("select username from user_users ");
    // The current user name is fetched first so that the comment join can be limited to that
    // owner; it is null when the query returns no row.
    String username = DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(),true,true), (ResultSet rs) -> {
      String name = null;
      if (rs.next()) {
        name = rs.getString("username");
      }
      return name;
    });
    // The builder is reused, so it is cleared before the column query is written.
    sql.setLength(0);
    sql.append(
      " select c.column_name,c.data_type,c.data_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
    sql.append(
      " from user_tab_columns  c left join all_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
    List<String> params = new ArrayList<>(2);
    if (StringUtils.isNotEmpty(username)) {
      // This condition is part of the join, so columns without a matching comment row are kept.
      sql.append(" and co.owner = ? ");
      params.add(username);
    }
    // The table parameter is added after the optional owner parameter, matching the order of the
    // placeholders in the text.
    sql.append(" where c.table_name= ? ");
    params.add(table);
    sql.append(" order by c.column_id ");
    return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(),true,true), params.toArray(new String[params.size()]), rs -> {
      List<Column> columnList = new ArrayList<>(50);
      while (rs.next()) {
        Column column = new Column();
        String column_name = rs.getString("column_name");
        String data_type = rs.getString("data_type");
        String data_default = rs.getString("data_default");
        // Surrounding whitespace is trimmed from a default; a null default stays null.
        data_default = data_default != null ? data_default.trim() : data_default;
        long data_length = parseLongNullAsZero(rs.getString("data_length"));
        int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
        int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
        // The dictionary stores nullable as 'Y' or 'N'; anything else gives false.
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

  /**
   * 可以同时对多个索引操作
   *
   * @param dbRoute
   * @param table
   * @param likeTable
   * @return 除主键外每个索引的名称及创建此索引的sql
   */
  @Override
  public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String suffix, String logicSuffix) {
    table=table.toUpperCase(Locale.ENGLISH);
    likeTable=likeTable.toUpperCase(Locale.ENGLISH);
    List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute, likeTable);
    List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<CreateIndexSqlInfo>(indexInfoList.size());
    for (IndexInfo indexInfo : indexInfoList) {
      String indexName = indexInfo.getIndexName();
      // pkInfo must carry an index name here, because the comparison is called on that name.
      if (pkInfo.getIndexName().equalsIgnoreCase(indexName)) {
        continue;
      }
      CreateIndexSqlInfo createIndex = assembleCreateIndexSql(indexInfo, table, suffix, logicSuffix);
      createIndexSqlInfos.add(createIndex);
    }

    return createIndexSqlInfos;
  }

  @Override
  public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
    likeTable=likeTable.toUpperCase(Locale.ENGLISH);
    StringBuilder queryIndexSql = new StringBuilder();
    queryIndexSql.append("SELECT U.INDEX_NAME, C.COLUMN_NAME,U.UNIQUENESS,U.INDEX_TYPE FROM USER_INDEXES U ");
    queryIndexSql.append(
      "INNER JOIN ALL_IND_COLUMNS C ON U.INDEX_NAME = C.INDEX_NAME AND U.TABLE_OWNER = C.TABLE_OWNER ");
    // GENERATED = 'N' excludes system-named indexes. Rows come one per index column, ordered by
    // index name and then column position, so columns are added in key order.
    queryIndexSql.append("WHERE U.TABLE_NAME = ? AND U.GENERATED ='N' ");
    queryIndexSql.append("ORDER BY U.INDEX_NAME, C.COLUMN_POSITION ");

    return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql.toString(),true,true), new Object[] { likeTable }, rs -> {
      List<IndexInfo> indexInfoList = new ArrayList<IndexInfo>(50);
      Map<String, IndexInfo> indexInfoMap = new HashMap<>();
      while (rs.next()) {
        String indexName = rs.getString(1);
        String columnName = rs.getString(2);
        // The map marks the first row of each index. The list keeps first-seen order, and type and
        // uniqueness are taken from that first row.
        if (null == indexInfoMap.get(indexName)) {
          IndexInfo indexInfo = new IndexInfo();
          indexInfoList.add(indexInfo);
          indexInfo.setIndexName(indexName);
          String uniqueness = rs.getString(3);
          String indexType = rs.getString(4);
          indexInfo.setIndexType(indexType);
          // UNIQUENESS holds the text 'UNIQUE' or 'NONUNIQUE'.
          if ("UNIQUE".equalsIgnoreCase(uniqueness)) {
            indexInfo.setUnique(true);
          } else {
            indexInfo.setUnique(false);
          }
          indexInfoMap.put(indexName, indexInfo);
        }
        indexInfoMap.get(indexName).addColumn(columnName, true);
      }
      return indexInfoList;
    });
  }

  /**
   * Example: a unique index IDX_A on FID and FNAME gives "CREATE  UNIQUE INDEX <archive name> ON
   * T_DST (FID,FNAME)". A FULLTEXT type is checked first and takes precedence over UNIQUE. The
   * returned entry carries the new archive name.
   */
  private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String table, String suffix, String logicSuffix) {
    table=table.toUpperCase(Locale.ENGLISH);
    StringBuilder createIndexSql = new StringBuilder(256);

    String oriIndexName = indexInfo.getIndexName();
    createIndexSql.append("CREATE  ");
    if ("FULLTEXT".equalsIgnoreCase(indexInfo.getIndexType())) {
      createIndexSql.append("FULLTEXT ");
    } else if (indexInfo.isUnique()) {
      createIndexSql.append("UNIQUE ");
    }
    String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(suffix, logicSuffix);
    createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");

    // get create index sql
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
}
