/*
 * Builds MySQL SQL for the archive sync: INFORMATION_SCHEMA probes for a table and its columns in
 * the current schema, an ALTER TABLE that adds a primary key, and column definitions mapped from
 * generic type names. Upper-cased table names are placed inside quotes. getDialectColumnDesc
 * passes each default through decorateDataDefault before appending it.
 */
package kd.bos.archive.sync.spi.destination.impl;

import java.util.Locale;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 *
 * 同步 mysql 的实现
 */
public class MysqlDestinationImpl implements Destination {

    @Override
    public String getExistTableSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 1 FROM (");
        // The derived table lists base tables and views alike. The outer filter matches only the
        // schema and the upper-cased name, so any returned row means the name is taken.
        sql.append(" select TABLE_NAME, case when TABLE_TYPE = 'BASE TABLE' then 'U' else 'V' end TABLE_XTYPE, TABLE_SCHEMA ");
        sql.append(" from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = SCHEMA()");
        sql.append(" )AS KSQL_USERTABLES WHERE TABLE_SCHEMA = SCHEMA() ");
        sql.append("  AND (TABLE_NAME='").append(tableName.toUpperCase(Locale.ENGLISH)).append("')");
        return sql.toString();
    }

    @Override
    public String getQueryColumnsSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        // The aliases match the HANA and Oracle column queries, so callers read the same column
        // names. Rows come back in ordinal_position order.
        sql.append(" select ordinal_position as column_id, column_name as column_name,data_type as data_type ,column_default as data_default,  ");
        sql.append(" character_maximum_length as data_length,numeric_precision as data_precision,numeric_scale as data_scale,is_nullable as nullable ");
        sql.append(" from information_schema.columns ");
        sql.append(" where  table_schema = schema() and (table_name= ").append("'")
                .append(tableName.toUpperCase(Locale.ENGLISH)).append("') ");
        sql.append(" order by ordinal_position ");
        return sql.toString();
    }

    @Override
    public String getCreatePkIndexSql(String tableName,PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        // Example: table t_arc with key column fid gives ALTER TABLE T_ARC ADD  PRIMARY KEY(fid).
        // Several columns are joined by commas in list order.
        createTablePK.append("ALTER TABLE ").append(tableName.toUpperCase(Locale.ENGLISH)).append(" ADD ")
                .append(" PRIMARY KEY(");

        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            // The cast requires every key entry to be an IndexColumnString.
            String column = ((IndexColumnString) pkInfo.getColumnNameList().get(i)).getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }

    /**
     * postgresql 中， 默认值，会有个 ::text ,例如：  ''::text
     * 在离线创建表结构的时候，需要将它去除
     */
    @Override
    public String decorateDataDefault(Object dataDefaultStr) {
        // Null or empty input yields null, so no DEFAULT clause is written.
        if (dataDefaultStr == null || dataDefaultStr.toString().length() <= 0)
            return null;
        String dataDefault = String.valueOf(dataDefaultStr);
        int seq = dataDefault.indexOf("::");
        // Example: 'abc'::character varying becomes 'abc', and 0 has no '::' so it stays 0. A '::'
        // at position 0 is not cut.
        return dataDefault.substring(0, seq > 0 ? seq : dataDefault.length());
    }

    /**
     * Produces the name, the type, NULL or NOT NULL, then an optional DEFAULT. Example: famount,
     * DECIMAL precision 18 scale 2, not nullable, default 0 gives famount NUMERIC (18, 2) NOT NULL
     * DEFAULT 0.
     */
    @Override
    public String getDialectColumnDesc(Column column) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        Object dataDefault = column.getDataDefault();
        // NCHAR and NVARCHAR fall back to CHAR and VARCHAR with the same length, and BIGINT gets
        // display width 20. Any other unlisted name is copied as is, and dataType must be
        // non-null.
        if (dataType.equalsIgnoreCase("SMALLINT")) {
            columnDesc.append("SMALLINT");
        } else if (dataType.equalsIgnoreCase("INT")) {
            columnDesc.append("INT");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            columnDesc.append("BIGINT(20)");
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            columnDesc.append("CHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            columnDesc.append("CHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            columnDesc.append("VARCHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NVARCHAR")) {
            columnDesc.append("VARCHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            columnDesc.append("LONGTEXT");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            columnDesc.append("LONGBLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            columnDesc.append("LONGTEXT");
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            columnDesc.append("DATETIME");
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            // A precision of 0 (an unbounded number) takes MySQL's largest, 65 digits with 30 decimals.
            columnDesc.append("NUMERIC (")
                    .append(dataPrecision > 0 ? dataPrecision : 65)
                    .append(", ")
                    .append(dataPrecision > 0 ? dataScale : 30)
                    .append(")");
        } else {
            columnDesc.append(dataType);
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        dataDefault = decorateDataDefault(dataDefault);
        if (dataDefault != null) {
            columnDesc.append(" DEFAULT ");
            // Blank-only defaults become a quoted single space. Other values are copied verbatim,
            // so string defaults must already include their quotes.
            columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
        }
        return columnDesc.toString();
    }

}
