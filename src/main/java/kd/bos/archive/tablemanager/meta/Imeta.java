/*
 * Declares the database-specific table operations: reading columns, primary key and indexes on a
 * route, building CREATE TABLE, comment, primary-key and index SQL, and dropping, adding or
 * renaming objects on a route. Callers obtain an implementation from MetaFactory by database type.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public interface Imeta {

	List<Column> queryColumns(DBRoute dbRoute, String table);

	void dropColumn(DBRoute dbRoute, String table, String columnName);

	void addColumn(DBRoute dbRoute, String table, Column column);

	String createTableSql(String table, List<Column> columnList);

	String alterCommentSql(String table, Column column);

	PkInfo queryPkInfo(DBRoute dbRoute, String table);

	List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable);

	/**
	 * The overloads without logicSuffix pass an empty string, so both forms end in the same
	 * implementation method.
	 */
	default String createPkIndexSql(String table, PkInfo pkInfo, String suffix) {
		return createPkIndexSql(table, pkInfo, suffix, "");
	}

	/**
	 * DMMetaImpl reads the indexes of likeTable and aims the rewritten statements at table.
	 */
	default List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo,
			String suffix) {
		return createIndexSql(dbRoute, table, likeTable, pkInfo, suffix, "");
	}

	String createPkIndexSql(String table, PkInfo pkInfo, String suffix, String logicSuffix);

	List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo,
			String suffix, String logicSuffix);

	void dropIndex(DBRoute dbRoute, String table, String indexName);

	void dropPkIndex(DBRoute dbRoute, String table, String indexName);

	void addIndex(DBRoute dbRoute, String table, IndexInfo indexInfo) throws SQLException;

	void renameTable(DBRoute dbRoute, String oldTable, String newTable) throws SQLException;

	String getColumnDesc(Column c, boolean isAlterStmt);

	void convertDialectToKsqlDataType(Column c);

}
