/*
 * Reads table structure from the current Oracle schema's data dictionary and turns it into Oracle
 * DDL, so that a table's columns, primary key and indexes can be rebuilt on another table under
 * new index names. Column and key metadata come from dictionary views, while index definitions
 * come as full DDL text from DBMS_METADATA.GET_DDL and are parsed by string positions. Each
 * statement passes through ArchiveUtil.wrapSQL before DB.query or DB.execute runs it. The Column
 * objects that queryColumns fills carry the fields that getColumnDesc reads back to render one
 * column clause. Index names for the new table are derived with ArchiveName.getArchiveIndex from
 * the original name plus the given suffixes.
 */
package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class OracleMetaImpl extends MetaAbs {

    /**
     * Shared instance; this class declares no fields of its own, so all state lives in the
     * arguments of each call.
     */
    public static final OracleMetaImpl instance = new OracleMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // Oracle stores unquoted names in upper case, so a lower-case name would match no
        // dictionary rows; Locale.ENGLISH keeps the case mapping the same whatever the default
        // locale is.
        table = table.toUpperCase(Locale.ENGLISH);

        StringBuilder sql = new StringBuilder();
        // The left join keeps columns that have no comment, giving them a null comment, and
        // ordering by column_id keeps the declared column order for createTableSql.
        sql.append(" select c.column_name,c.data_type,c.char_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
        sql.append(" from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
        sql.append(" where c.table_name= ? order by c.column_id ");

        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] { table }, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            while (rs.next()) {
                Column column = new Column();

                String data_default = rs.getString("data_default");
                // The dictionary's default text can carry surrounding whitespace, so it is
                // trimmed; a missing default stays null.
                data_default = data_default != null ? data_default.trim() : data_default;
                String column_name = rs.getString("column_name");
                String data_type = rs.getString("data_type");
                // char_length gives the length in characters; it is null for non-character types,
                // and the resulting 0 makes getColumnDesc omit the length.
                long data_length =  parseLongNullAsZero(rs.getString("char_length"));
                // A NUMBER declared without precision or scale yields null here, stored as 0,
                // which getColumnDesc renders as a bare NUMBER.
                int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                // The dictionary marks nullable columns with 'Y', so any other value, including
                // null, means NOT NULL.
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
    public void addColumn(DBRoute dbRoute, String table, Column column) {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder addColumnSql = new StringBuilder(1024);
        // Passing true renders NOT NULL without ENABLE, the form used in ALTER TABLE ... ADD.
        addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(addColumnSql.toString(), true, true));
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder createTableSQL = new StringBuilder(1024);
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        // Column clauses are joined by commas in list order; for example, a non-null NUMBER column
        // FID with precision 19, scale 0 and no default yields "FID NUMBER(19) DEFAULT 0 NOT NULL
        // ENABLE ". An empty list yields "CREATE TABLE T()".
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
        sql.append("COMMENT ON COLUMN ");
        sql.append(table).append(".").append(column.getColumnName());
        sql.append("  IS '");
        String comment = column.getColumnComment();
        // quotes inside the comment literal must be doubled
        sql.append(comment != null ? comment.replace("'", "''") : comment).append("'");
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

        // dataType must be non-null, because a switch on a null string throws
        // NullPointerException.
        switch (dataType) {
            case "NUMBER":
            case "DECIMAL":
                // Precision 10 with scale 2 gives NUMBER(10,2); precision 10 with scale 0 gives
                // NUMBER(10); both zero give a bare NUMBER.
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else {
                    if (dataPrecision != 0) {
                        columnDesc.append('(').append(dataPrecision).append(")");
                    }
                }
                break;
            case "CHAR":
            case "NCHAR":
            case "VARCHAR":
            case "NVARCHAR":
            case "VARCHAR2":
            case "NVARCHAR2":
                // A zero length, such as one read from a null char_length, writes the type name
                // without parentheses.
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
            default: break;
        }

        Object dataDefault = column.getDataDefault();
        // Oracle keeps a default as its expression text, with quotes already around literals, so a
        // non-empty default is appended verbatim; only for CHAR, NCHAR, VARCHAR2 and NVARCHAR2 is
        // a whitespace-only default replaced by a quoted single space.
        if (dataDefault != null && dataDefault.toString().length() > 0) {
            columnDesc.append(" DEFAULT ");
            if (!"CHAR".equals(dataType) &&
                    !"NCHAR".equals(dataType) &&
                    !"VARCHAR2".equals(dataType) &&
                    !"NVARCHAR2".equals(dataType)) {
                columnDesc.append(dataDefault);
            } else {
                columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
            }
        } else {
            // Without a default, numbers get 0, VARCHAR2 and NVARCHAR2 a single space, and CHAR or
            // NCHAR of length 1 get '0'; since && binds tighter than ||, the last test reads (CHAR
            // and length 1) or (NCHAR and length 1), and any other type gets no default.
            if ("NUMBER".equals(dataType) || "DECIMAL".equals(dataType)) {
                columnDesc.append(" DEFAULT 0");
            } else if ("VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType)) {
                columnDesc.append(" DEFAULT ' '");
            } else if ("CHAR".equals(dataType) && dataLength == 1 || "NCHAR".equals(dataType) && dataLength == 1) {
                columnDesc.append(" DEFAULT '0'");
            }
        }

        // ENABLE is added only in CREATE TABLE; for an added column the clause ends at NOT NULL.
        if (!column.isNullable()) {
            columnDesc.append(" NOT NULL ");
            if (!isAddColumn) {
                columnDesc.append(" ENABLE ");
            }
        }

        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
        table = table.toUpperCase(Locale.ENGLISH);

        // Type 'P' selects the primary-key constraint, and ordering by position keeps the key
        // columns in key order.
        String sql = "select cu.constraint_name,cu.column_name from user_cons_columns cu,user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = ? order by cu.position";

        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[] { table }, rs -> {
            PkInfo pkInfo = new PkInfo();
            while (rs.next()) {
                String constraint_name = rs.getString("constraint_name");
                String column_name = rs.getString("column_name");

                // Every row carries the same constraint name, so overwriting it is harmless; a
                // table without a primary key returns a PkInfo with no columns and no name set.
                pkInfo.setIndexName(constraint_name);
                pkInfo.addColumn(column_name, true);
            }
            return pkInfo;
        });
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String constraint_name = pkInfo.getIndexName();
        // The new constraint gets an archive name built from the source constraint name and both
        // suffixes, so it does not clash with the source constraint.
        String indexName = ArchiveName.of(constraint_name).getArchiveIndex(strSuffix, logicSuffix);
        createTablePK.append(indexName).append(" PRIMARY KEY(");

        // Key columns are written in the order PkInfo holds them, which matches position order
        // when it was filled by queryPkInfo.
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
    public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String suffix, String logicSuffix) {
        likeTable = likeTable.toUpperCase(Locale.ENGLISH);
        // GET_DDL returns the complete CREATE INDEX text for each index on likeTable, one row per
        // index.
        String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";

        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true), new Object[] { likeTable }, rs -> {
            List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
            while (rs.next()) {
                CreateIndexSqlInfo  createIndexSqlInfo = new CreateIndexSqlInfo();
                String createIndexSQL = rs.getString(1);
                // Indexes whose quoted name ends in $$ right before ON are skipped.
                if (createIndexSQL.indexOf("$$\" ON \"") != -1) {
                    continue;
                }
                // Cutting after the first ')' drops storage and tablespace clauses; for example,
                // CREATE UNIQUE INDEX "U"."IDX_A" ON "U"."T" ("FID") PCTFREE 10 ... ends at
                // ("FID").
                String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
                StringBuilder sb = new StringBuilder(buf.length());
                int p1 = buf.indexOf("INDEX");
                // GET_DDL text begins with whitespace and CREATE, so INDEX is found after position
                // 0; a missing keyword gives -1 and the row is skipped.
                if (p1 <= 0) {
                    continue;
                }
                int p2 = buf.indexOf(" ON ");
                if (p2 <= 0) {
                    p2 = buf.indexOf(" on ");
                }

                // p1 + 6 steps over "INDEX "; the name part "U"."IDX_A" is split on dots, and the
                // last piece, unwrapped of quotes, gives IDX_A.
                String indexNameStr = buf.substring(p1 + 6, p2);
                String[] indexNameArr = indexNameStr.split("\\.");
                String oriIndexName = ArchiveUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                // The index backing the primary key is skipped, because createPkIndexSql rebuilds
                // it through the constraint.
                if(oriIndexName.equalsIgnoreCase(pkInfo.getIndexName())) continue;
                // The rebuilt statement keeps the leading text through "INDEX ", including any
                // UNIQUE keyword and leading whitespace, then puts in the archive index name and
                // the upper-cased target table.
                sb.append(buf, 0, p1 + 6);
                String indexName = ArchiveName.of(oriIndexName).getArchiveIndex(suffix, logicSuffix);
                sb.append(indexName).append(" ON ").append(table.toUpperCase(Locale.ENGLISH)).append(' ');
                // The rewritten statement keeps the original column list from the opening
                // parenthesis onward.
                sb.append(buf.substring(buf.indexOf('(')));
                // The original index name is recorded, while the statement itself uses the archive
                // name.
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
        String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(queryIndexSql, true, true), new Object[] { likeTable.toUpperCase(Locale.ENGLISH) }, rs -> {
            List<IndexInfo> indexInfoList = new ArrayList<>(50);
            while (rs.next()) {
                IndexInfo indexInfo = new IndexInfo();
                // The DDL starts with a newline and spaces before CREATE, which are trimmed.
                String returnCreateSQL = rs.getString(1).trim();
                if (returnCreateSQL.indexOf("$$\" ON \"") != -1) {
                    continue;
                }
                int p1 = returnCreateSQL.indexOf(")");
                // Only the part up to the closing parenthesis of the column list is stored, so
                // addIndex can later rewrite it.
                String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);
                indexInfo.setCreateIndexSql(createIndexSQL);
                int p2 = createIndexSQL.indexOf("INDEX");
                if (p2 <= 0) {
                    continue;
                }
                // Offset 6 skips CREATE, leaving the word between CREATE and INDEX; only UNIQUE
                // sets the flag, and an empty or other word leaves it false.
                String uniqueStr = createIndexSQL.substring(6, p2).trim();
                if(uniqueStr.equals("UNIQUE")){
                    indexInfo.setUnique(true);
                }
                int p3 = createIndexSQL.indexOf(" ON ");
                if (p3 <= 0) {
                    p3 = createIndexSQL.indexOf(" on ");
                }
                // The index name is taken as in createIndexSql, the last dot-separated piece of
                // the name with its quotes removed.
                String indexNameStr = createIndexSQL.substring(p2 + 6, p3);
                String[] indexNameArr = indexNameStr.split("\\.");
                String oriIndexName = ArchiveUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                indexInfo.setIndexName(oriIndexName);
                int p4 = createIndexSQL.indexOf('(');
                // The text between the first '(' and the first ')' is the column list; quotes are
                // removed and it is split on commas.
                String columnList = createIndexSQL.substring(p4 + 1, p1);
                String[] columnArray = columnList.replace("\"", "").split(",");
                for(String columnDesc: columnArray) {
                    // An entry with a second word, such as FDATE DESC, gets false as the second
                    // constructor argument, and a lone column name gets true.
                    String[] column = columnDesc.trim().trim().split(" ");
                    IndexColumnString columnString;
                    if(column.length > 1) {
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

    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        // Oracle index names are unique within the schema, so the statement needs only the index
        // name.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index, true, true));
    }

    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        table = table.toUpperCase(Locale.ENGLISH);
        // A primary key is dropped as a table constraint, not through drop index.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop constraint " + index, true, true));
    }

    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
        table  = table.toUpperCase(Locale.ENGLISH);
        String createIndexSql = index.getCreateIndexSql();
        StringBuilder sb = new StringBuilder(createIndexSql.length());
        // Expects the short DDL that queryIndexInfos stores; CREATE UNIQUE INDEX "U"."IDX_A" ON
        // "U"."T" ("FID") with index name IDX_B and table t2 becomes CREATE UNIQUE INDEX IDX_B ON
        // T2 ("FID").
        int p1 = createIndexSql.indexOf("INDEX");
        sb.append(createIndexSql, 0, p1 + 6);
        sb.append(index.getIndexName()).append(" ON ").append(table).append(' ');
        sb.append(createIndexSql.substring(createIndexSql.indexOf('(')));
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sb.toString(), true, true));
    }

    @Override
    public void renameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException {
        tableName = tableName.toUpperCase(Locale.ENGLISH);
        backName = backName.toUpperCase(Locale.ENGLISH);
        // Both names are upper-cased so they match the unquoted names the dictionary holds.
        String sql = "alter table " + tableName + " rename to " + backName;
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(sql, true, true));
    }

    @Override
    public void convertDialectToKsqlDataType(Column column) {
        String dataType = column.getDataType();
        String ksqlType = column.getDataType();
        int dataPrecision = column.getDataPrecision();
        int dataScale = column.getDataScale();

        // NUMBER maps by shape: any positive scale gives DECIMAL, precision 19 gives BIGINT and 10
        // gives INT, so NUMBER(19,0) becomes BIGINT, NUMBER(12,2) DECIMAL, and NUMBER(5) or
        // unsized NUMBER DECIMAL.
        if(dataType.equalsIgnoreCase("NUMBER")) {
            if(dataScale > 0) {
                ksqlType = "DECIMAL";
            } else if(dataPrecision == 19) {
                ksqlType = "BIGINT";
            } else if(dataPrecision == 10) {
                ksqlType = "INT";
            } else {
                ksqlType = "DECIMAL";
            }
        } else if(dataType.equalsIgnoreCase("CHAR")) {
            ksqlType = "CHAR";
        } else if(dataType.equalsIgnoreCase("NCHAR")) {
            ksqlType = "NCHAR";
        } else if(dataType.equalsIgnoreCase("VARCHAR2")) {
            ksqlType = "VARCHAR";
        } else if(dataType.equalsIgnoreCase("NVARCHAR2")) {
            ksqlType = "NVARCHAR";
        } else if(dataType.equalsIgnoreCase("NCLOB")) {
            ksqlType = "NCLOB";
        } else if(dataType.equalsIgnoreCase("BLOB")) {
            ksqlType = "BLOB";
        } else if(dataType.equalsIgnoreCase("CLOB")) {
            ksqlType = "CLOB";
        } else if(dataType.toUpperCase(Locale.ENGLISH).startsWith("TIMESTAMP") || dataType.equalsIgnoreCase("DATE")) {
            ksqlType = "DATETIME";
        }
        column.setDataType(ksqlType);
    }

}
