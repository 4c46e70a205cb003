package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 * MySQL metadata access for archiving, also used for TDSQL and TiDB. The catalog is
 * information_schema of the current schema. Table names are lower-cased, the form in which the
 * platform creates them. The primary key of a MySQL table is always named PRIMARY, and index
 * names only need to be unique per table.
 */
public final class MysqlMetaImpl extends MetaAbs implements IMysqlMeta {

	public static final MysqlMetaImpl instance = new MysqlMetaImpl();

	/**
	 * The name MySQL gives every primary key. It picks the key out of
	 * information_schema.statistics.
	 */
	private static final String PRIMARY = "PRIMARY";

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {
		// Lower-cased before the lookup, because table_name is compared with the name as the
		// platform stored it.
		table = table.toLowerCase(Locale.ENGLISH);
		StringBuilder sql = new StringBuilder();
		sql.append(" select column_name, data_type, column_type, character_maximum_length, numeric_precision, numeric_scale, ");
		sql.append(" datetime_precision, is_nullable, column_default, ordinal_position, column_comment ");
		sql.append(" from information_schema.columns ");
		sql.append(" where table_schema = schema() and table_name = ? order by ordinal_position ");

		return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] { table }, rs -> {
			List<Column> columnList = new ArrayList<>(50);
			while (rs.next()) {
				Column column = new Column();
				String dataType = rs.getString("data_type").toLowerCase(Locale.ENGLISH);
				// The values of enum and set are only in column_type, for example enum('a','b').
				if ("enum".equals(dataType) || "set".equals(dataType)) {
					dataType = rs.getString("column_type");
				}
				// Temporal types keep their fractional-second digits in the precision, for
				// example datetime(3).
				String precision = rs.getString("numeric_precision");
				if (precision == null) {
					precision = rs.getString("datetime_precision");
				}
				String comment = rs.getString("column_comment");
				column.setColumnId(rs.getInt("ordinal_position"));
				column.setColumnName(rs.getString("column_name"));
				column.setDataType(dataType);
				column.setDataDefault(rs.getString("column_default"));
				// Null for types other than text and binary. It is stored as 0, which
				// getColumnDesc reads as no size.
				column.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));
				column.setDataPrecision(parseIntNullAsZero(precision));
				column.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));
				// is_nullable holds YES or NO.
				column.setNullable("YES".equals(rs.getString("is_nullable")));
				// MySQL reports a missing comment as an empty text; null keeps such columns out
				// of the comment statements.
				column.setColumnComment(comment == null || comment.isEmpty() ? null : comment);
				columnList.add(column);
			}
			return columnList;
		});
	}

	@Override
	public void addColumn(DBRoute dbRoute, String table, Column column) {
		table = table.toLowerCase(Locale.ENGLISH);
		String sql = "alter table " + table + " add " + getColumnDesc(column, true);
		DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
	}

	@Override
	public String createTableSql(String table, List<Column> columnList) {
		table = table.toLowerCase(Locale.ENGLISH);
		StringBuilder createTableSQL = new StringBuilder(1024);
		createTableSQL.append("CREATE TABLE ").append(table).append("(");
		for (int i = 0, n = columnList.size(); i < n; i++) {
			if (i > 0) {
				createTableSQL.append(",");
			}
			createTableSQL.append(getColumnDesc(columnList.get(i), false));
		}
		createTableSQL.append(")");
		return createTableSQL.toString();
	}

	/**
	 * MySQL has no COMMENT ON; a column comment is set by restating the column with MODIFY.
	 */
	@Override
	public String alterCommentSql(String table, Column column) {
		table = table.toLowerCase(Locale.ENGLISH);
		// MODIFY replaces the whole column definition, so the full description from getColumnDesc
		// keeps its type, nullability and default.
		return "ALTER TABLE " + table + " MODIFY COLUMN " + getColumnDesc(column, false)
				+ " COMMENT " + quote(String.valueOf(column.getColumnComment()));
	}

	/**
	 * Builds "name type[(size)] NULL|NOT NULL [DEFAULT value]". The same text serves CREATE TABLE
	 * and ALTER TABLE ADD.
	 */
	@Override
	public String getColumnDesc(Column column, boolean isAddColumn) {
		StringBuilder columnDesc = new StringBuilder(128);
		String dataType = column.getDataType();
		String type = dataType.toLowerCase(Locale.ENGLISH);
		// The type is written as stored. An enum or set type holds its value list, as in
		// enum('a','b'), and goes through the default case unchanged.
		columnDesc.append(column.getColumnName()).append(" ").append(dataType);
		switch (type) {
			case "decimal":
			case "numeric":
				// Precision 10 and scale 2 give decimal(10,2). Precision 10 and scale 0 give
				// decimal(10). Both 0 give a bare decimal.
				if (column.getDataScale() != 0) {
					columnDesc.append('(').append(column.getDataPrecision()).append(',').append(column.getDataScale()).append(')');
				} else if (column.getDataPrecision() != 0) {
					columnDesc.append('(').append(column.getDataPrecision()).append(')');
				}
				break;
			case "char":
			case "varchar":
			case "binary":
			case "varbinary":
				if (column.getDataLength() != 0) {
					columnDesc.append('(').append(column.getDataLength()).append(')');
				}
				break;
			case "bit":
			case "datetime":
			case "timestamp":
			case "time":
				// For temporal types the precision holds the fractional-second digits, as in
				// datetime(3). For bit it holds the width, as in bit(8).
				if (column.getDataPrecision() != 0) {
					columnDesc.append('(').append(column.getDataPrecision()).append(')');
				}
				break;
			default:
				break;
		}
		columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
		Object dataDefault = column.getDataDefault();
		// MariaDB reports "no default" as the text NULL.
		if (dataDefault != null && !"NULL".equals(dataDefault.toString())) {
			columnDesc.append(" DEFAULT ").append(defaultLiteral(type, dataDefault.toString()));
		}
		return columnDesc.toString();
	}

	/**
	 * MySQL reports a default as its bare value (abc, 0, CURRENT_TIMESTAMP) and MariaDB as a
	 * literal ('abc', 0, current_timestamp()). Values already quoted and values of other types
	 * than text and time are kept; a time default is kept when it is a function.
	 */
	private String defaultLiteral(String type, String dataDefault) {
		// Text literals and bit literals such as b'1' are already in SQL form.
		if (dataDefault.startsWith("'") || dataDefault.startsWith("b'")) {
			return dataDefault;
		}
		switch (type) {
			case "date":
			case "datetime":
			case "timestamp":
			case "time":
			case "year":
				String upper = dataDefault.toUpperCase(Locale.ENGLISH);
				// Functions such as current_timestamp(3) are kept. A fixed value such as 00:00:00
				// is quoted.
				if (upper.startsWith("CURRENT_") || upper.startsWith("NOW") || upper.startsWith("LOCALTIME")
						|| upper.contains("(")) {
					return dataDefault;
				}
				return quote(dataDefault);
			case "char":
			case "varchar":
			case "binary":
			case "varbinary":
			case "tinytext":
			case "text":
			case "mediumtext":
			case "longtext":
				return quote(dataDefault);
			default:
				// For enum and set the type here is the lower-cased full text, hence the prefix
				// match.
				return type.startsWith("enum(") || type.startsWith("set(") ? quote(dataDefault) : dataDefault;
		}
	}

	private String quote(String text) {
		// Doubles backslashes and single quotes: it's becomes 'it''s', and a\b becomes 'a\\b'.
		return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	@Override
	public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
		table = table.toLowerCase(Locale.ENGLISH);
		String sql = "select index_name, column_name, collation from information_schema.statistics"
				+ " where table_schema = schema() and table_name = ? and index_name = ? order by seq_in_index";
		return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[] { table, PRIMARY }, rs -> {
			PkInfo pkInfo = new PkInfo();
			// A table without a primary key gives an empty PkInfo with no name and no columns.
			while (rs.next()) {
				pkInfo.setIndexName(rs.getString("index_name"));
				// Collation D marks a descending column. A or null counts as ascending.
				pkInfo.addColumn(rs.getString("column_name"), !"D".equals(rs.getString("collation")));
			}
			return pkInfo;
		});
	}

	/**
	 * MySQL ignores a constraint name on a primary key, so none is given.
	 */
	@Override
	public String createPkIndexSql(String table, PkInfo pkInfo, String suffix, String logicSuffix) {
		table = table.toLowerCase(Locale.ENGLISH);
		StringBuilder createTablePK = new StringBuilder(256);
		createTablePK.append("ALTER TABLE ").append(table).append(" ADD PRIMARY KEY(");
		List<IndexColumnString> columns = pkInfo.getColumnNameList();
		for (int i = 0, n = columns.size(); i < n; i++) {
			if (i > 0) {
				createTablePK.append(",");
			}
			createTablePK.append(columns.get(i).getColumn());
		}
		createTablePK.append(")");
		return createTablePK.toString();
	}

	@Override
	public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo,
			String suffix, String logicSuffix) {
		table = table.toLowerCase(Locale.ENGLISH);
		List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute, likeTable);
		List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(indexInfoList.size());
		for (IndexInfo indexInfo : indexInfoList) {
			String oriIndexName = indexInfo.getIndexName();
			// queryIndexInfos already leaves out PRIMARY. With an empty PkInfo the name is null
			// and this skips nothing.
			if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName())) {
				continue;
			}
			// The created index gets the archive name, while the info keeps the original index
			// name.
			String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(suffix, logicSuffix);
			CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
			createIndexSqlInfo.setIndexName(oriIndexName);
			createIndexSqlInfo.setCreateIndexSql(assembleCreateIndexSql(indexInfo, indexName, table));
			createIndexSqlInfoList.add(createIndexSqlInfo);
		}
		return createIndexSqlInfoList;
	}

	/**
	 * Builds "CREATE [UNIQUE|FULLTEXT|SPATIAL] INDEX name ON table (c1,c2 DESC,...)".
	 */
	private String assembleCreateIndexSql(IndexInfo indexInfo, String indexName, String table) {
		StringBuilder createIndexSql = new StringBuilder(256);
		createIndexSql.append("CREATE ");
		String indexType = indexInfo.getIndexType();
		// These index types take their own keyword in place of UNIQUE.
		if ("FULLTEXT".equalsIgnoreCase(indexType) || "SPATIAL".equalsIgnoreCase(indexType)) {
			createIndexSql.append(indexType.toUpperCase(Locale.ENGLISH)).append(' ');
		} else if (indexInfo.isUnique()) {
			createIndexSql.append("UNIQUE ");
		}
		createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");
		List<IndexColumnString> columns = indexInfo.getColumnNameList();
		for (int i = 0, n = columns.size(); i < n; i++) {
			if (i > 0) {
				createIndexSql.append(",");
			}
			createIndexSql.append(columns.get(i).getColumn());
			// A prefix length, as in fname(20), is already part of the column text.
			if (!columns.get(i).isAsc()) {
				createIndexSql.append(" DESC");
			}
		}
		createIndexSql.append(")");
		return createIndexSql.toString();
	}

	/**
	 * Returns the indexes other than the primary key, with their columns in key order. A column
	 * indexed by a prefix is written with its length, for example fname(20). Indexes on
	 * expressions have no column name and are left out.
	 */
	@Override
	public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
		likeTable = likeTable.toLowerCase(Locale.ENGLISH);
		String sql = "select index_name, column_name, non_unique, index_type, sub_part, collation from information_schema.statistics"
				+ " where table_schema = schema() and table_name = ? and index_name <> ? order by index_name, seq_in_index";
		return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[] { likeTable, PRIMARY }, rs -> {
			Map<String, IndexInfo> indexInfoMap = new LinkedHashMap<>();
			List<String> expressionIndexes = new ArrayList<>();
			while (rs.next()) {
				String indexName = rs.getString("index_name");
				String columnName = rs.getString("column_name");
				// An expression key part has no column name. The whole index is dropped at the
				// end, including parts read before this row.
				if (columnName == null) {
					expressionIndexes.add(indexName);
					continue;
				}
				IndexInfo indexInfo = indexInfoMap.get(indexName);
				if (indexInfo == null) {
					indexInfo = new IndexInfo();
					indexInfo.setIndexName(indexName);
					// non_unique is 0 for a unique index.
					indexInfo.setUnique(rs.getInt("non_unique") == 0);
					indexInfo.setIndexType(rs.getString("index_type"));
					indexInfoMap.put(indexName, indexInfo);
				}
				String subPart = rs.getString("sub_part");
				String column = subPart == null ? columnName : columnName + "(" + subPart + ")";
				indexInfo.addIndexColumn(new IndexColumnString(column, !"D".equals(rs.getString("collation"))));
			}
			expressionIndexes.forEach(indexInfoMap::remove);
			return new ArrayList<>(indexInfoMap.values());
		});
	}

	@Override
	public void dropIndex(DBRoute dbRoute, String table, String indexName) {
		table = table.toLowerCase(Locale.ENGLISH);
		// Index names are only unique within a table, so the drop names the table too.
		DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + indexName + " on " + table, true, true));
	}

	/**
	 * The primary key is dropped by the table, whatever its name.
	 */
	@Override
	public void dropPkIndex(DBRoute dbRoute, String table, String indexName) {
		table = table.toLowerCase(Locale.ENGLISH);
		// indexName is not used. The key is dropped through its table.
		DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop primary key", true, true));
	}

	/**
	 * Index names are per table in MySQL, so the index keeps its name.
	 */
	@Override
	public void addIndex(DBRoute dbRoute, String table, IndexInfo indexInfo) throws SQLException {
		table = table.toLowerCase(Locale.ENGLISH);
		String sql = assembleCreateIndexSql(indexInfo, indexInfo.getIndexName(), table);
		DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
	}

	@Override
	public void renameTable(DBRoute dbRoute, String oldTable, String newTable) throws SQLException {
		oldTable = oldTable.toLowerCase(Locale.ENGLISH);
		newTable = newTable.toLowerCase(Locale.ENGLISH);
		DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + oldTable + " rename to " + newTable, true, true));
	}

	/**
	 * Maps MySQL types to KSQL types; types not listed are kept.
	 */
	@Override
	public void convertDialectToKsqlDataType(Column column) {
		String dataType = column.getDataType().toLowerCase(Locale.ENGLISH);
		String ksqlType;
		switch (dataType) {
			case "tinyint":
			case "smallint":
				ksqlType = "SMALLINT";
				break;
			case "mediumint":
			case "int":
			case "integer":
				ksqlType = "INT";
				break;
			case "bigint":
				ksqlType = "BIGINT";
				break;
			case "char":
				ksqlType = "CHAR";
				break;
			// MySQL counts varchar lengths in characters, as NVARCHAR does.
			case "varchar":
				ksqlType = "NVARCHAR";
				break;
			case "tinytext":
			case "text":
			case "mediumtext":
			case "longtext":
				ksqlType = "NCLOB";
				break;
			case "binary":
			case "varbinary":
			case "tinyblob":
			case "blob":
			case "mediumblob":
			case "longblob":
				ksqlType = "BLOB";
				break;
			case "date":
			case "datetime":
			case "timestamp":
				// date, datetime and timestamp all become DATETIME. time and year are kept.
				ksqlType = "DATETIME";
				break;
			case "decimal":
			case "numeric":
				ksqlType = "DECIMAL";
				break;
			// Other types such as float, json or an enum text are kept as reported.
			default:
				ksqlType = column.getDataType();
				break;
		}
		column.setDataType(ksqlType);
	}

	/**
	 * Returns the CREATE TABLE statement of the table's columns; its primary key and indexes are
	 * built by createPkIndexSql and createIndexSql.
	 */
	@Override
	public String getCreateTableSql(DBRoute dbRoute, String table) {
		// Builds only the columns; the primary key and indexes are left out.
		return createTableSql(table, queryColumns(dbRoute, table));
	}
}
