/*
 * Builds Oracle SQL for the archive sync: probes of USER_OBJECTS and user_tab_columns in the
 * connected user's schema, an ALTER TABLE that adds a named primary-key constraint, and column
 * definitions mapped from generic type names. Defaults are written before the NULL or NOT NULL
 * clause, and only for numeric and character types.
 */
package kd.bos.archive.sync.spi.destination.impl;

import java.util.Locale;

import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class OracleDestinationImpl implements Destination {

    @Override
    public String getExistTableSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 1 FROM (");
        sql.append("SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME ");
        // Tables and views both count, so any returned row means the upper-cased name is already
        // used by one of them.
        sql.append(" FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW' ");
        sql.append(" ) WHERE TABLE_NAME='").append(tableName.toUpperCase(Locale.ENGLISH)).append("' ");
        return sql.toString();
    }

    @Override
    public String getQueryColumnsSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select column_id as column_id, column_name as column_name,data_type as data_type ,data_default as data_default,  ");
        // char_length gives the length in characters. The aliases match the other dialects' column
        // queries, and rows are ordered by column_id.
        sql.append(" char_length as data_length,data_precision as data_precision,data_scale as data_scale,nullable as nullable ");
        sql.append(" from user_tab_columns where  table_name = ").append("'")
                .append(tableName.toUpperCase(Locale.ENGLISH)).append("' ");
        sql.append("  order by column_id ");
        return sql.toString();
    }

    @Override
    public String getCreatePkIndexSql(String tableName,PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(tableName.toUpperCase(Locale.ENGLISH)).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
        String  indexName;
        // A key named PRIMARY, in any case, gets the constraint name pk_ plus the table name as
        // passed, without upper-casing. Any other name goes through ArchiveName. The index name
        // must be non-null.
        if(constraint_name.equalsIgnoreCase("PRIMARY")) {
            indexName = "pk_" + tableName;
        } else {
            indexName = ArchiveName.of(constraint_name).getArchiveIndex("","");
        }
        // Example: table t_arc, index PRIMARY, key columns fid and fentryid give ALTER TABLE T_ARC
        // ADD CONSTRAINT pk_t_arc PRIMARY KEY(fid,fentryid).
        createTablePK.append(indexName)
                .append(" PRIMARY KEY(");

        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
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
        if (dataDefaultStr == null || dataDefaultStr.toString().length() <= 0)
            return null;
        String dataDefault = String.valueOf(dataDefaultStr);
        int seq = dataDefault.indexOf("::");
        // Example: sysdate stays sysdate, and ' '::text becomes ' '. A value that starts with '::'
        // is not cut.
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
        // SMALLINT and INT both become NUMBER (10), and BIGINT becomes NUMBER (19). Unmatched type
        // names are copied unchanged, and dataType must not be null.
        if (dataType.equalsIgnoreCase("SMALLINT")) {
            columnDesc.append("NUMBER (10)");
        } else if (dataType.equalsIgnoreCase("INT")) {
            columnDesc.append("NUMBER (10)");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            columnDesc.append("NUMBER (19)");
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            columnDesc.append("CHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            columnDesc.append("NCHAR (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("VARCHAR")) {
            columnDesc.append("VARCHAR2 (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NVARCHAR")) {
            columnDesc.append("NVARCHAR2 (").append(dataLength).append(")");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            columnDesc.append("NCLOB");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            columnDesc.append("BLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            columnDesc.append("CLOB");
        } else if (dataType.equalsIgnoreCase("DATETIME")) {
            columnDesc.append("TIMESTAMP");
        } else if (dataType.equalsIgnoreCase("DECIMAL")) {
            // Precision 0 leaves NUMERIC unbounded. Otherwise, e.g., precision 18 and scale 2 give
            // NUMERIC (18, 2).
            if (dataPrecision > 0) {
                columnDesc.append("NUMERIC (").append(dataPrecision).append(", ").append(dataScale).append(")");
            } else {
                columnDesc.append("NUMERIC");
            }
        } else {
            columnDesc.append(dataType);
        }
        dataDefault = decorateDataDefault(dataDefault);
        if (dataDefault != null && dataDefault.toString().length() > 0) {
            // Numeric defaults are copied as is. DATETIME, LOB and unlisted types get no DEFAULT,
            // even when the source column has one.
            if ("BIGINT".equalsIgnoreCase(dataType) || "SMALLINT".equalsIgnoreCase(dataType) || "INT".equalsIgnoreCase(dataType) || "DECIMAL".equalsIgnoreCase(dataType)) {
                columnDesc.append(" DEFAULT ");
                columnDesc.append(dataDefault);
            } else if ("CHAR".equalsIgnoreCase(dataType) || "NCHAR".equalsIgnoreCase(dataType) || "VARCHAR".equalsIgnoreCase(dataType) || "NVARCHAR".equalsIgnoreCase(dataType)) {
                columnDesc.append(" DEFAULT ");
                // A character default made only of blanks becomes a quoted single space. Other
                // values must already carry their quotes.
                columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
            }
        }
        // Oracle expects DEFAULT ahead of the NULL constraint, so this clause comes last. Example:
        // fname, VARCHAR length 100, nullable, default ' ' gives fname VARCHAR2 (100) DEFAULT ' '
        // NULL.
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        return columnDesc.toString();
    }

}
