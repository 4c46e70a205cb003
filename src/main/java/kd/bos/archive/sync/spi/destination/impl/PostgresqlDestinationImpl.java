/*
 * Builds the PostgreSQL SQL text the archive sync uses on a destination database. The
 * table-existence and column-metadata queries look only in the current schema and match the
 * lower-cased table name. Primary keys are added with an ALTER TABLE statement. Column definitions
 * map generic type names to PostgreSQL types, and getDialectColumnDesc runs each default through
 * decorateDataDefault before deciding whether to emit it.
 */
package kd.bos.archive.sync.spi.destination.impl;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class PostgresqlDestinationImpl implements Destination {
	@Override
	public String getExistTableSql(String tableName) {
		// Only the current schema counts, as in the column lookup.
		return "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema () and table_name = '" + tableName.toLowerCase() + "' ";
	}

	@Override
	public String getQueryColumnsSql(String tableName) {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" select s.ordinal_position as column_id, s.column_name as column_name,t.typname as data_type ,s.column_default as data_default,  ");
		sql.append(
				" s.character_maximum_length as data_length,s.numeric_precision as data_precision,s.numeric_scale as data_scale,s.is_nullable as nullable ");
		sql.append(
				" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
		sql.append(
				" where  table_schema = current_schema () and s.table_name = c.relname and c.relnamespace = (select oid from pg_namespace where nspname = current_schema ()) and s.ordinal_position = a.attnum ");
		// PostgreSQL folds unquoted identifiers to lower case, so the name is lower-cased to match
		// the catalog.
		sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name= ").append("'").append(tableName.toLowerCase()).append("' ");
		sql.append("  order by s.ordinal_position ");
		return sql.toString();
	}

	@Override
	public String getCreatePkIndexSql(String tableName, PkInfo pkInfo) {
		StringBuilder createTablePK = new StringBuilder(256);
		createTablePK.append("ALTER TABLE ").append(tableName.toLowerCase()).append(" ADD CONSTRAINT ");

		String indexName;
		// 名为PRIMARY的主键索引按pk_加表名生成
		String constraint_name = pkInfo.getIndexName();
		// For example, index "PRIMARY" on table t_bill gives constraint name pk_t_bill; the table
		// name is used as passed, not lower-cased.
		if (constraint_name.equalsIgnoreCase("PRIMARY")) {
			indexName = "pk_" + tableName;
		} else {
			// Any other name is passed through ArchiveName with empty arguments.
			indexName = ArchiveName.of(constraint_name).getArchiveIndex("", "");
		}

		createTablePK.append(indexName).append(" PRIMARY KEY(");
		int n = pkInfo.getColumnNameList().size();
		for (int i = 0; i < n; i++) {
			// Each element must be an IndexColumnString, or the cast throws; columns fid and
			// fentryid give "PRIMARY KEY(fid,fentryid)", and an empty list gives "PRIMARY KEY()".
			String column = ((IndexColumnString) pkInfo.getColumnNameList().get(i)).getColumn();
			if (i > 0) {
				createTablePK.append(",");
			}
			createTablePK.append(column);
		}

		createTablePK.append(")");
		return createTablePK.toString();
	}

	@Override
	public String decorateDataDefault(Object dataDefaultStr) {

		// Null or empty input returns null, which getDialectColumnDesc treats as having no
		// default.
		if (dataDefaultStr == null || dataDefaultStr.toString().length() <= 0) {
			return null;
		}

		String dataDefault = String.valueOf(dataDefaultStr);
		// ::varchar
		int seq = dataDefault.indexOf("::");

		// Everything from the first "::" cast onward is cut, so "'abc'::character varying" becomes
		// "'abc'"; with no "::", or with "::" at position 0, the text is returned whole.
		return dataDefault.substring(0, seq > 0 ? seq : dataDefault.length());
	}

	@Override
	public String getDialectColumnDesc(Column column) {
		StringBuilder columnDesc = new StringBuilder(1024);
		// 列名
		columnDesc.append(column.getColumnName()).append(" ");
		String dataType = column.getDataType();
		long dataLength = column.getDataLength();
		int dataScale = column.getDataScale();
		int dataPrecision = column.getDataPrecision();
		Object dataDefault = column.getDataDefault();
		// 字段属性名
		if (dataType.equalsIgnoreCase("SMALLINT")) {
			columnDesc.append("SMALLINT");
		} else if (dataType.equalsIgnoreCase("INT")) {
			columnDesc.append("INTEGER");
		} else if (dataType.equalsIgnoreCase("BIGINT")) {
			columnDesc.append("BIGINT");
		} else if (dataType.equalsIgnoreCase("CHAR")) {
			columnDesc.append("CHAR (");
			columnDesc.append(dataLength).append(")");
		} else if (dataType.equalsIgnoreCase("NCHAR")) {
			columnDesc.append("CHARACTER (");
			columnDesc.append(dataLength).append(")");
		} else if (dataType.equalsIgnoreCase("VARCHAR")) {
			columnDesc.append("CHARACTER VARYING (");
			columnDesc.append(dataLength).append(")");
		} else if (dataType.equalsIgnoreCase("NVARCHAR")) {
			columnDesc.append("VARCHAR (");
			columnDesc.append(dataLength).append(")");
		} else if (dataType.equalsIgnoreCase("NCLOB")) {
			columnDesc.append("TEXT");
		} else if (dataType.equalsIgnoreCase("BLOB")) {
			columnDesc.append("BYTEA");
		} else if (dataType.equalsIgnoreCase("CLOB")) {
			columnDesc.append("TEXT");
		} else if (dataType.equalsIgnoreCase("DATETIME")) {
			columnDesc.append("TIMESTAMP WITHOUT TIME ZONE");
		} else if (dataType.equalsIgnoreCase("DECIMAL")) {
			// Precision 23 and scale 10 give "NUMERIC (23, 10)".
			columnDesc.append("NUMERIC (");
			columnDesc.append(dataPrecision).append(", ");
			columnDesc.append(dataScale).append(")");
		} else {
			// Type names not listed are copied verbatim into the definition.
			columnDesc.append(dataType);
		}
		columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");

		dataDefault = decorateDataDefault(dataDefault);

		if (dataDefault != null && dataDefault.toString().length() > 0) {
			// Only integer, decimal and character columns get a DEFAULT clause; a DATETIME or CLOB
			// default is dropped.
			if ("BIGINT".equalsIgnoreCase(dataType)
					|| "SMALLINT".equalsIgnoreCase(dataType)
					|| "INT".equalsIgnoreCase(dataType)
					|| "DECIMAL".equalsIgnoreCase(dataType)) {
				columnDesc.append(" DEFAULT ").append(dataDefault);
			} else if ("CHAR".equalsIgnoreCase(dataType) || "NCHAR".equalsIgnoreCase(dataType)
					|| "VARCHAR".equalsIgnoreCase(dataType)
					|| "NVARCHAR".equalsIgnoreCase(dataType)) {
				// A default made only of spaces is written as the literal ' '; for example
				// VARCHAR(50), not null, default "'x'::character varying" gives "name CHARACTER
				// VARYING (50) NOT NULL DEFAULT 'x'".
				columnDesc.append(" DEFAULT ").append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
			}
		}
		return columnDesc.toString();
	}
}
