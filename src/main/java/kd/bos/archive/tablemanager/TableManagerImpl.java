/*
 * Creates, inspects and alters the database tables that archiving works with: helper tables (the
 * pkm, tran, map and pk tables), copies of a source table's structure on the same route or on an
 * archive route, and column, index and primary-key changes, drops and backups. Schema reads and
 * dialect-specific DDL come from an Imeta that MetaFactory returns for each route, and the
 * statements run through DB.execute. Creation methods check existence, take
 * ArchiveLockCreateCall.lockAndCall keyed by the target table name, and check again inside the
 * lock, so concurrent callers create a table only once. createTableLike picks a copy strategy by
 * DBType, and only the MySQL-family path runs without the lock.
 */
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.MCArchive;
import kd.bos.id.ID;
import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 * Holds no fields of its own apart from the shared instance below, so all calls work only on their
 * arguments and the database. The log used in several methods comes through ArchiveLogable.
 */
public class TableManagerImpl implements TableManager, ArchiveLogable {

    public static final TableManagerImpl instance = new TableManagerImpl();

    /*
     * 判断表是否存在
     * */
    @Override
    public boolean existTable(DBRoute dbRoute, String tableName) throws SQLException {
        // Every create, drop and backup method uses this check as its guard.
        return DB.exitsTableForManager(dbRoute, tableName);
    }

    @Override
    public String createTranMvTable(DBRoute dbRoute, String tableName, boolean isMain, long suffix, PkTypeEnum type) throws SQLException {
        // The pkm table name is derived from the logical table name and the suffix, so each suffix
        // gets its own table.
        ArchiveName tn = ArchiveName.of(tableName);
        String pkmTable = tn.getArchivePkmTable(suffix);

        // Both the existence check and the creation run under a lock on the pkm table name, so two
        // callers racing here produce a single create.
        ArchiveLockCreateCall.lockAndCall(pkmTable, () -> {
            if (!existTable(dbRoute, pkmTable)) {
                String sql;
                if (isMain) {
                    // The fid column takes the SQL type given by the PkTypeEnum, so it matches the
                    // key type of the table being archived. A main table needs only fid and
                    // findex.
                    sql = ArchiveUtil.wrapSQL("create table " + pkmTable + "(fid " + type.getValue() + " primary key,findex bigint )", false, true);
                } else {
                    sql = ArchiveUtil.wrapSQL("create table " + pkmTable + "(fid " + type.getValue() + " primary key,fbillid " + type.getValue() + ",findex bigint)", false, true);
                }
                DB.execute(dbRoute, sql);
                // Entry rows also carry fbillid, and this index supports lookups by parent bill.
                // The index name embeds the pkm table name, which keeps it distinct per table.
                if (!isMain) {
                    sql = ArchiveUtil.wrapSQL("create index ix_fbillid_" + pkmTable + " on " + pkmTable + "(fbillid)", false, true);
                    DB.execute(dbRoute, sql);
                }
            }
        });

        // Returns the name it was given, not the pkm table name it built. createTranTable returns
        // the name of the table it created.
        return tableName;
    }

    @Override
    public String createTranTable(DBRoute dbRoute, String tableName, long suffix, String logicSuffix, boolean isUnarchive) throws SQLException {
        String likeTable = tableName;
        // When unarchiving, the structure is copied from the suffixed table. For example,
        // tableName "t_bill" with logicSuffix "_a" copies from "t_bill_a".
        if (isUnarchive) {
            likeTable = likeTable + logicSuffix;
        }
        ArchiveName tn = ArchiveName.of(tableName);
        String tranTable = tn.getArchiveTranTable(suffix);
        // Index names on the tran table carry a suffix derived from the same number, so they do
        // not collide with the source table's index names.
        String strSuffix = ArchiveName.getArchiveIndexSuffix(suffix);
        // isAll is false, so on the Oracle-family path only the columns and primary key are
        // copied, without secondary indexes.
        createTableLike(dbRoute, tranTable, likeTable, strSuffix, logicSuffix, false);
        return tranTable;
    }

    @Override
    public void createCrossTable(DBRoute dbRoute, DBRoute archiveRoute, String oriTable, String logicTable, String logicSuffix) throws SQLException {
        // Wrapping the work in a Callable lets the lock callback below reuse the same exception
        // handling as createTableLike.
        Callable<?> call = () -> {
            __docreateCrossTableLike(dbRoute, archiveRoute, oriTable, logicTable, logicSuffix);
            return null;
        };
        // The lock is keyed by the logical table name, and existence is checked on the archive
        // route, which is where the table is created.
        ArchiveLockCreateCall.lockAndCall(logicTable, () -> {
            if (!existTable(archiveRoute, logicTable)) {
                try {
                    call.call();
                } catch (Exception e) {
                    // SQLExceptions pass through unchanged. Any other checked exception is wrapped
                    // by ExceptionUtil so it can leave the callback.
                    if (e instanceof SQLException){
                        throw (SQLException)e;
                    }
                    else throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    /**
     * 获取数据表所有字段信息
     */
    @Override
    public List<Column> getColumns(DBRoute dbRoute, String table) throws SQLException {
        // On non-archive routes a sharded table name is replaced by its original snapshot table
        // name, so metadata is read from that table. Archive-route names are used as given.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        return meta.queryColumns(dbRoute, table);
    }

    /**
     * 获取数据表主键信息
     */
    @Override
    public PkInfo getPkInfo(DBRoute dbRoute, String table) throws SQLException {
        // Resolves the table name the same way as getColumns before the metadata query.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        return meta.queryPkInfo(dbRoute, table);
    }

    /**
     * 获取数据表索引信息
     */
    @Override
    public List<IndexInfo> getIndexInfos(DBRoute dbRoute, String table) throws SQLException {
        // Resolves the table name the same way as getColumns before the metadata query.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            table = DB.getOriginalsnapTableNameIfShardingTable(table);
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        return meta.queryIndexInfos(dbRoute, table);
    }

    /**
     * 创建主键索引
     */
    @Override
    public void createPkIndex(DBRoute dbRoute, String table, PkInfo pkInfo, long fseq,
                              String logicSuffix) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        // The index suffix is derived from fseq, so primary-key index names differ for each
        // sequence number.
        String strSuffix = ArchiveName.getArchiveIndexSuffix(fseq);
        String createTablePK = meta.createPkIndexSql(table, pkInfo, strSuffix, logicSuffix);
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl createPkIndex route:{0},createTablePK,{1}", dbRoute.getRouteKey(), createTablePK));
        }
        // Here and in the cross-table path the generated DDL is wrapped with both flags set. The
        // helper-table creates pass false as the first flag.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
    }

    /*
     * 删除主键索引
     * */
    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropPkIndex route:{0},table:{1},index:{2}", dbRoute.getRouteKey(), table, index));
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        // Imeta produces dialect-specific DDL. This method and the following column and index
        // helpers only log and delegate.
        meta.dropPkIndex(dbRoute, table, index);
    }

    /*
     * 删除列
     * */
    @Override
    public void dropColumn(DBRoute dbRoute, String table, String column) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropColumn route:{0},table:{1},column:{2}", dbRoute.getRouteKey(), table, column));
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropColumn(dbRoute, table, column);
    }

    /*
     * 加列
     * */
    @Override
    public void addColumn(DBRoute dbRoute, String table, Column column) {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.addColumn(dbRoute, table, column);
    }

    /**
     * 删除索引
     */
    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("TableManagerImpl dropIndex route:{0},table:{1},column:{2}", dbRoute.getRouteKey(), table, index));
        }
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.dropIndex(dbRoute, table, index);
    }

    /**
     * 添加索引
     */
    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        meta.addIndex(dbRoute, table, index);
    }

    /*
     * 删除表
     * */
    @Override
    public void dropTable(DBRoute route, String tableName) throws SQLException {

        // Dropping a table that does not exist is a silent no-op.
        if (existTable(route, tableName)) {
            if (log.isInfoEnabled()) {
                log.info(MessageFormat.format("TableManagerImpl dropTable route:{0},table:{1}", route.getRouteKey(), tableName));
            }
            String sql = ArchiveUtil.wrapSQL("drop table " + tableName, true, true);
            DB.execute(route, sql);
        }
    }

    /**
     * 按原表结构在归档库创建表
     */
    private void __docreateCrossTableLike(DBRoute dbRoute, DBRoute archiveRoute, String oriTable, String logicTable, String logicSuffix) throws
            SQLException {
        // Metadata is always read through the snapshot name on the source route, while the new
        // table is created on the archive route under logicTable.
        String snapTable = DB.getOriginalsnapTableNameIfShardingTable(oriTable);
        // The caller has already checked under the lock; this repeat check keeps the method from
        // creating a table twice if it is reached another way.
        if (!existTable(archiveRoute, logicTable)) {
            Imeta meta = MetaFactory.getMeta(dbRoute);
            List<Column> columnList = meta.queryColumns(dbRoute, snapTable);
            String createTableSQL = meta.createTableSql(logicTable, columnList);
            DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));
            PkInfo pkInfo = meta.queryPkInfo(dbRoute, snapTable);
            // A fixed suffix of -1 is used for every cross-route table, so index names here do not
            // vary by sequence number.
            String strSuffix = ArchiveName.getArchiveIndexSuffix(-1L);
            String createTablePK = meta.createPkIndexSql(logicTable, pkInfo, strSuffix, logicSuffix);
            DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));

            // Secondary-index DDL is generated from the source snapshot table's indexes, but it
            // names logicTable as the target.
            List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, logicTable, snapTable, pkInfo, strSuffix, logicSuffix);

            for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
                String createIndexSql = indexInfo.getCreateIndexSql();
                DB.execute(archiveRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
            }

            // Only columns whose comment is non-null get an alter statement, so tables without
            // comments need no extra round trips.
            List<Column> commentColumnList = columnList.stream().filter(item -> item.getColumnComment() != null).collect(Collectors.toList());
            for (Column column : commentColumnList) {
                String alterCommentSql = meta.alterCommentSql(logicTable, column);
                // The comment statement is marked as non-sharded and converted to the route's
                // dialect by KSQL before it is wrapped. The first wrap flag is false because that
                // conversion has already been done.
                alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
                DB.execute(archiveRoute, ArchiveUtil.wrapSQL(alterCommentSql, false, true));
            }
        }
    }

    @Override
    public String interceptOriTable(String table) {
        // Cuts the name at the first '$'. For example, "t_bill$2" becomes "t_bill", a name without
        // '$' is returned as is, and "$x" becomes an empty string.
        int indexOf = table.indexOf("$");
        if (indexOf != -1) {
            return table.substring(0, indexOf);
        }
        return table;
    }

    @Override
    public List<Column> findLackedColumn(List<Column> oriColumns, List<Column> archiColumns) {
        // Returns the source columns that have no case-insensitive name match in the archive
        // columns, in source order. If the archive list is empty, every source column is returned;
        // if a source name appears twice, both copies are returned.
        List<Column> lackerColumn = new ArrayList<>();
        for (Column outer : oriColumns) {
            boolean isLacked = true;
            for (Column inner : archiColumns) {
                if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
                    isLacked = false;
                    break;
                }
            }
            if (isLacked) {
                lackerColumn.add(outer);
            }
        }
        return lackerColumn;
    }

    @Override
    public List<Column> findSurplusColumn(List<Column> oriColumns, List<Column> archiColumns) {
        // The mirror of findLackedColumn: archive columns with no name match in the source. For
        // example, source {FID, FNAME} and archive {fid, fold} give [fold].
        List<Column> surplusColumn = new ArrayList<>();
        for (Column outer : archiColumns) {
            boolean isSurplus = true;
            for (Column inner : oriColumns) {
                if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
                    isSurplus = false;
                    break;
                }
            }
            if (isSurplus) {
                surplusColumn.add(outer);
            }
        }
        return surplusColumn;
    }

    private void createTableLike(DBRoute dbRoute, String table, String likeTable, String suffix, String logicSuffix, boolean isAll) throws SQLException {
        // Applies the same sharded-name resolution as getColumns to the table being copied, not to
        // the new table's name.
        if (!MCArchive.isArchiveRoute(dbRoute.getRouteKey())) {
            likeTable = DB.getOriginalsnapTableNameIfShardingTable(likeTable);
        }

        DBType dbType = DB.getDBType(dbRoute);

        // Because likeTable may have been reassigned above, it is not effectively final; this copy
        // lets the lambda capture it.
        String snapTable = likeTable;

        Callable<?> call = () -> {
            // The dispatch runs only when the callable is invoked below, so the lock decision is
            // made before any DDL is sent.
            switch (dbType) {
                case MySQL:
                case TDSQL:
                case TiDB:
                    __doCreateTableLike(dbRoute, table, snapTable);
                    break;
                case DM:
                case Oracle:
                case OceanBase_Oracle:
                case YasDB:
                case HANA:
                case SQLServer:
                    // copyStructureTable passes true and also gets secondary indexes.
                    // createTranTable passes false and gets only the columns and primary key.
                    if (isAll) {
                        __docopyStructureTable(dbRoute, table, snapTable, suffix, logicSuffix);
                    } else {
                        __doCreateTableLike_oracle(dbRoute, table, snapTable, suffix, logicSuffix);
                    }
                    break;
                case PostgreSQL:
                case GS:
                case GS100:
                case GaussDB:
                case Gauss200:
                case Gbase:
                case KingBase:
                case Vastbase:
                    __doCreateTableLike_pg(dbRoute, table, snapTable);
                    break;
                default:
                    // Any dialect not listed fails here, and no table is created.
                    throw new UnsupportedOperationException(
                            BosRes.get("bos-archive", "ArchiveService_1", "Replicated table structures and indexes have not been implemented: dbType={0}",
                                    dbType));
            }
            return null;
        };

        // This list must match the dialects whose create path tolerates a concurrent create;
        // adding a dialect to the switch without placing it here correctly changes whether it runs
        // under the lock. The PostgreSQL family's plain create does not, so it takes the lock.
        boolean withIfNotExists = dbType == DBType.MySQL || dbType == DBType.TDSQL || dbType == DBType.TiDB;

        // The existence check runs before any lock so an already present table costs no lock;
        // dialects with "if not exists" race harmlessly, the rest take the lock and check again.
        if (!existTable(dbRoute, table)) {
            //not in lock
            if (withIfNotExists) {
                // The MySQL family runs without the lock because its statement uses "if not
                // exists".
                try {
                    call.call();
                } catch (Exception e) {
                    if (e instanceof SQLException) throw (SQLException)e;
                    else throw ExceptionUtil.wrap(e);
                }
            }
            else { //oracle is not with if not exists, so we need lock
                // Other dialects lock on the target table name and check again. Without the inner
                // check, a caller that waited for the lock would try to create the table a second
                // time.
                ArchiveLockCreateCall.lockAndCall(table, () -> {
                    if (!existTable(dbRoute, table)) {
                        try {
                            call.call();
                        } catch (Exception e) {
                            if (e instanceof SQLException) throw (SQLException)e;
                            else throw ExceptionUtil.wrap(e);
                        }
                    }
                });
            }
        }
    }

    private void __doCreateTableLike(DBRoute dbRoute, String table, String likeTable) throws SQLException {
        // MySQL's CREATE TABLE ... LIKE copies the column definitions and indexes, so no separate
        // index step is needed.
        String sql = "create table if not exists " + table + " like " + likeTable;
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(dbRoute, sql);
    }

    private void __doCreateTableLike_pg(DBRoute dbRoute, String table, String likeTable) throws SQLException {
        // PostgreSQL's LIKE ... INCLUDING ALL copies defaults, constraints, indexes and comments
        // along with the columns.
        String sql = "create table " + table + " (like " + likeTable + " including all)";
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(dbRoute, sql);
    }

    private void __doCreateTableLike_oracle(DBRoute dbRoute, String table, String likeTable, String strSuffix, String logicSuffix) throws SQLException {
        Imeta meta = MetaFactory.getMeta(dbRoute);
        // The name is upper-cased before the metadata lookups, which matches how Oracle stores
        // unquoted identifiers in its dictionary.
        likeTable = likeTable.toUpperCase();
        // The check repeats because createTableLike can reach this point after waiting on the
        // lock.
        if (!existTable(dbRoute, table)) {
            List<Column> columnList = meta.queryColumns(dbRoute, likeTable);
            String createTableSQL = meta.createTableSql(table, columnList);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));
            PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTable);
            String createTablePK = meta.createPkIndexSql(table, pkInfo, strSuffix, logicSuffix);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
        }
    }

    /**
     * 创建映射表
     */

    @Override
    public void createMapTable(DBRoute dbRoute, String tableName) throws SQLException {
        ArchiveName tn = ArchiveName.of(tableName);
        String mapTable = tn.getArchiveMapTable();

        // Same lock-then-check pattern as the other helper tables. The map table has a fixed set
        // of columns that do not depend on the source table.
        ArchiveLockCreateCall.lockAndCall(mapTable, () -> {
            if (!existTable(dbRoute, mapTable)) {
                String sql = ArchiveUtil.wrapSQL("create table " + mapTable + "(fid bigint primary key,ftaskid bigint,ftable_name varchar(50),fmap_name varchar(50),fcleanstatus varchar(1))", false,
                        true);
                DB.execute(dbRoute, sql);
            }
        });
    }

    /**
     * 创建中间表
     */
    @Override
    public void createPkTable(DBRoute dbRoute, String tableName, PkTypeEnum type, ArchiveIndexDefine[] archiveIndexDefines) throws SQLException {
        ArchiveName tn = ArchiveName.of(tableName);
        String pkTable = tn.getArchivePkTable();

        ArchiveLockCreateCall.lockAndCall(pkTable, () -> {
            if (!existTable(dbRoute, pkTable)) {
                StringBuilder sql = new StringBuilder(256).append("create table ").append(pkTable)
                        .append("(fpk ").append(type.getValue()).append(", farchiveroute varchar(50) default ' '");

                // The list is sized for one fixed index plus one index per extra field.
                List<String> indexSQLList = new ArrayList<>(archiveIndexDefines == null ? 1 : archiveIndexDefines.length + 1);

                // A generated id makes the index name unique. '=', '+' and '/' are replaced
                // because they are not valid in unquoted identifiers.
                indexSQLList.add("create index ix_" + ID.genStringId().replaceAll("=", "a").replaceAll("\\+", "b").replaceAll("/", "c") + "_pkarchiveroute" +
                        " on " + pkTable + "(fpk,farchiveroute)");

                // With null or empty definitions the table gets only fpk and farchiveroute, plus
                // their composite index.
                if (archiveIndexDefines != null && archiveIndexDefines.length > 0) {
                    for (ArchiveIndexDefine def : archiveIndexDefines) {
                        sql.append(", ").append(def.getField()).append(' ');
                        // Each field type maps to a column type. An unknown type throws inside the
                        // lock before any statement runs, so no partial table is left behind.
                        switch (def.getType()) {
                            case DATE:
                                sql.append("datetime");
                                break;
                            case INTEGER:
                                sql.append("int default 0");
                                break;
                            case LONG:
                                sql.append("bigint default 0");
                                break;
                            case STRING:
                                sql.append("varchar(255) default ' '");
                                break;
                            default:
                                throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
                        }

                        StringBuilder indexSQL = new StringBuilder(64)
                                .append("create index ix_")
                                .append(ID.genStringId().replaceAll("=", "a").replaceAll("\\+", "b").replaceAll("/", "c"))
                                .append('_')
                                .append(def.getField())
                                .append(" on ")
                                .append(pkTable)
                                .append('(')
                                .append(def.getField())
                                .append(')');
                        indexSQLList.add(indexSQL.toString());
                    }
                }

                // With one DATE field named fdate, the statement reads "create table <pkTable>(fpk
                // <pk type>, farchiveroute varchar(50) default ' ', fdate datetime)".
                sql.append(')');

                DBType dbType = DB.getDBType(dbRoute);
                // Unlike the other creates, this one goes through TransUtil for the route's
                // dialect and gets its hint prefix added directly instead of through
                // ArchiveUtil.wrapSQL.
                String ksql = "/*dialect*//*XDB:NO_SHARDING*/" + TransUtil.translate(sql.toString(), dbType.getValue());

                // 创建表
                DB.execute(dbRoute, ksql);
                // 创建索引
                for (String otherSQL : indexSQLList) {
                    // Indexes are created only after the table statement succeeds, and in list
                    // order, with the fpk index first.
                    DB.execute(dbRoute, "/*dialect*//*XDB:NO_SHARDING*/" + TransUtil.translate(otherSQL, dbType.getValue()));
                }
            }
        });
    }

    /**
     * 备份表
     */
    @Override
    public void backTable(DBRoute route, String tableName, String backName) throws SQLException {
        Imeta meta = MetaFactory.getMeta(route);
        if (existTable(route, tableName)) {
            DBType dbType = DB.getDBType(route);
            // For these dialects the primary key and every secondary index are dropped before the
            // rename, so the backup table keeps no indexes. Dialects not listed rename the table
            // with its indexes intact.
            switch (dbType) {
                case DM:
                case Oracle:
                case OceanBase_Oracle:
                case YasDB:
                case HANA:
                case PostgreSQL:
                case GS:
                case GS100:
                case GaussDB:
                case Gauss200:
                case Gbase:
                case KingBase:
                case Vastbase:
                case SQLServer:
                    PkInfo pkInfo = meta.queryPkInfo(route, tableName);
                    // Both a missing primary key and one without an index name skip the drop.
                    if (null != pkInfo && null != pkInfo.getIndexName()) {
                        meta.dropPkIndex(route, tableName, pkInfo.getIndexName());
                    }
                    List<IndexInfo> indexInfoList = meta.queryIndexInfos(route, tableName);
                    for (IndexInfo indexInfo : indexInfoList) {
                        meta.dropIndex(route, tableName, indexInfo.getIndexName());
                    }
                    break;
                default:
                    break;
            }
            // The rename runs for every dialect, but only when the source table exists.
            meta.renameTable(route, tableName, backName);
        }
    }

    @Override
    public void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException {
        // Uses the full-copy path, which on Oracle-family dialects also recreates secondary
        // indexes.
        createTableLike(route, newTableName, likeTableName, suffix, logicSuffix, true);

    }

    private void __docopyStructureTable(DBRoute dbRoute, String newTableName, String likeTableName, String suffix, String logicSuffix) throws SQLException {
        // Here the suffix comes from the caller rather than from ArchiveName. For example, "3"
        // becomes "_3".
        String strSuffix = '_' + suffix;
        Imeta meta = MetaFactory.getMeta(dbRoute);
        List<Column> columnList = meta.queryColumns(dbRoute, likeTableName);
        String createTableSQL = meta.createTableSql(newTableName, columnList);
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));
        PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTableName);
        // The primary-key index is created only when the source has one with a name. The same
        // pkInfo still goes to createIndexSql afterwards.
        if (pkInfo.getIndexName() != null) {
            String createTablePK = meta.createPkIndexSql(newTableName, pkInfo, strSuffix, logicSuffix);
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
        }
        // Secondary indexes are built from likeTableName's definitions and run after the table and
        // primary key exist.
        List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, newTableName, likeTableName, pkInfo, strSuffix, logicSuffix);
        for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
            String createIndexSql = indexInfo.getCreateIndexSql();
            DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
        }
    }
}
