/*
 * Builds SAP HANA SQL for the archive sync: probes of sys.tables and sys.table_columns in the
 * current schema, an ALTER TABLE that adds a primary key, and column definitions mapped from
 * generic type names. Table names are upper-cased before being placed inside quotes.
 * getDialectColumnDesc passes the column default through decorateDataDefault before appending it.
 */
package kd.bos.archive.sync.spi.destination.impl;

import com.google.common.base.Preconditions;

import java.util.Locale;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 *
 * hana 实现
 */
public class HanaDestinationImpl implements Destination {

    private static final String EXIST_TABLE_SQL =
            "select 1 from sys.tables where schema_name=current_schema and table_name='%s'";

    /**
     * The aliases match the other dialects' column queries, so rows read the same way. HANA's
     * length fills both data_length and data_precision.
     */
    private static final String QUERY_COLUMN_SQL = "select position as column_id, column_name as column_name, "
            + "data_type_name as data_type,default_value as data_default, length as data_length, "
            + "length as data_precision, "
            + "scale as data_scale, "
            + "is_nullable as nullable "
            + "from sys.table_columns where schema_name = current_schema and table_name = '%s'";

    @Override
    public String getExistTableSql(String tableName) {
        Preconditions.checkNotNull(tableName, "tableName can not be null");
        return String.format(EXIST_TABLE_SQL, tableName.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public String getCreatePkIndexSql(String tableName,PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        // Example: table t_arc with key columns fid and fentryid gives ALTER TABLE T_ARC ADD
        // PRIMARY KEY(fid,fentryid). The table name is upper-cased, while column names are copied
        // as given.
        createTablePK.append("ALTER TABLE ").append(tableName.toUpperCase(Locale.ENGLISH)).append(" ADD ")
                .append(" PRIMARY KEY(");

        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            // Each list entry must be an IndexColumnString, or the cast throws ClassCastException.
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
    public String getQueryColumnsSql(String tableName) {
        Preconditions.checkNotNull(tableName, "tableName can not be null");
        return String.format(QUERY_COLUMN_SQL, tableName.toUpperCase(Locale.ENGLISH));
    }

    /**
     * postgresql 中， 默认值，会有个 ::text ,例如：  ''::text
     * 在离线创建表结构的时候，需要将它去除
     */
    @Override
    public String decorateDataDefault(Object dataDefaultStr) {
        // Null or empty input yields null, which tells getDialectColumnDesc to skip the DEFAULT
        // clause.
        if (dataDefaultStr == null || dataDefaultStr.toString().length() <= 0)
            return null;
        String dataDefault = String.valueOf(dataDefaultStr);
        int seq = dataDefault.indexOf("::");
        // Only a '::' after the first character cuts, so ''::text becomes ''. A value starting
        // with '::' is kept whole.
        return dataDefault.substring(0, seq > 0 ? seq : dataDefault.length());
    }

    @Override
    public String getDialectColumnDesc(Column column) {

        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        Object dataDefault = column.getDataDefault();
        // Unlisted type names pass through unchanged. dataType must be non-null, since
        // equalsIgnoreCase is called on it.
        if (dataType.equalsIgnoreCase("SMALLINT")) {
            columnDesc.append("SMALLINT");
        } else if (dataType.equalsIgnoreCase("INT")) {
            columnDesc.append("INTEGER");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            columnDesc.append("BIGINT");
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            columnDesc.append("CHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            columnDesc.append("NCHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            columnDesc.append("VARCHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NVARCHAR")) {
            columnDesc.append("NVARCHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            columnDesc.append("LONGTEXT");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            columnDesc.append("LONGBLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            columnDesc.append("LONGTEXT");
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            columnDesc.append("TIMESTAMP");
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            columnDesc.append("DECIMAL (")
                    .append(dataPrecision)
                    .append(", ")
                    .append(dataScale)
                    .append(")");
        } else {
            columnDesc.append(dataType);
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        dataDefault = decorateDataDefault(dataDefault);
        if (dataDefault != null) {
            columnDesc.append(" DEFAULT ");
            // A default made only of blanks is written as a quoted single space. Other values go
            // in verbatim, so string defaults must already carry their quotes. Example: fname,
            // VARCHAR length 50, not nullable, default ''::text gives fname VARCHAR (50) NOT NULL
            // DEFAULT ''.
            columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
        }

        return columnDesc.toString();
    }

}
