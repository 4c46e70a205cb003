/*
 * Writes batches of migrated rows into the target database with an insert statement, or a replace
 * on MySQL, built once in the constructor. The constructor picks the target table. For unarchive
 * over XDB, child tables use the sharding table for this split's index and create it if it is
 * missing. Otherwise unarchive uses the physical table and other tasks use the logic table.
 * doBatchInsert may first delete rows already present from an interrupted run, then batch-inserts,
 * and stores the key range and last key on the progress object as the resume point.
 */
package kd.bos.archive.task.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 跨库迁移数据入库writer 核心代码
 *
 */
public class CrossDataWriter extends DBWriterAbst {

    private DBConfiguration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig config; //主表或子表的configuration
    private String shardTable;
    private String pkField;
    private boolean isLang;
    private boolean isReplace;
    private String columnFields;
    private String crossInsertSql;
    private boolean isShardHandle;
    private boolean unArchive;

    /**
     * Counts batches written while progress requests deletion; on the fourth such batch loop
     * reaches 4 and deletion is switched off.
     */
    private int loop = 0;


    public CrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig config, String columnFields, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.config = config;
        this.columnFields = columnFields;
        this.pkField = config.getPrimaryKey();
        this.isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
        this.unArchive = this.configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE;
        this.isShardHandle = this.configuration.isXdb() && unArchive;
        // replace into is used only on MySQL, where a duplicate key overwrites the existing row,
        // so doBatchInsert skips its pre-delete step.
        this.isReplace = DBType.MySQL == this.dbType;
        //分库分表时，主表不使用replace
        if (this.isShardHandle && this.config == this.configuration.getMainArchiveConfig()) {
            this.isReplace = false;
        }


        // The main table under sharded unarchive keeps its plain table name; only child tables get
        // the sharding table for this split's index.
        this.shardTable = (this.isShardHandle && this.config != this.configuration.getMainArchiveConfig()) ? TableName.of(config.getTable()).getShardingTable(splitTaskEntity.getIndex()) : (this.unArchive ? config.getTable() : config.getLogicTable());

        this.crossInsertSql = this.getCrossInsertSql(this.columnFields, this.shardTable);
        // The main table under sharded handling is wrapped with different flags from every other
        // case; the same split decides the delete hints in doBatchInsert.
        if (this.isShardHandle && this.config == this.configuration.getMainArchiveConfig()) {
            this.crossInsertSql = ArchiveUtil.wrapSQL(this.crossInsertSql, false, false);
        } else {
            this.crossInsertSql = ArchiveUtil.wrapSQL(this.crossInsertSql, true, true);
        }
        if (this.isShardHandle) {
            //创建分库分表
            try (
                    XDBExternal xdbe = XDBExternal.notSupportedAlways("CrossDataWriter.createShardingTable");
                    Cache cc = CacheContext.get().createExecutorCache();
            ) {
                // The existence check and creation run inside the XDB table-manager context of the
                // target route; any failure is rethrown unchecked, so construction fails.
                DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, () -> {
                    if (!XDBConfig.getTableManager().existTable(this.shardTable)) {
                        //当表不存在，添加表信息与分表
                        XDBConfig.getTableManager().createShardingTable(this.shardTable, splitTaskEntity.getIndex());
                    }
                    return null;
                });
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);

            }
        }
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // Expects a non-empty buffer in key order: the first and last records give the key range
        // reported to progress.
        Object fromPK = writerBuffer.get(0).getPk(); //记录开始的pk
        Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk(); //记录结束的pk
        int bufferSize = writerBuffer.size();

        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        // The pre-delete runs only without replace, and either when progress requests it or, for
        // language tables, when the first key already exists in the target table.
        if (!this.isReplace && (this.progress.isNeedDel() || (this.isLang && existsPK(this.configuration.getToRoute(), this.shardTable, this.pkField, fromPK)))) {
            List<Object> pks;
            if (this.isLang) {
                // Language rows are deleted by their pkid, matched against the fpkid column; other
                // rows are deleted by pk against the primary-key column.
                pks = writerBuffer.stream().map(RowRecord::getPkId).collect(Collectors.toList());
            } else {
                pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            }
            // Keys are chunked by deleteSplitList and one delete statement is executed per chunk.
            List<List> splitList = this.deleteSplitList(pks);
            for (List range : splitList) {
                SqlBuilder delSqlBuilder = new SqlBuilder();
                if (!this.isShardHandle || config != this.configuration.getMainArchiveConfig()) {
                    //分库分表下的主表不加此标签，其余情况跳过分表检测
                    delSqlBuilder.append("/*dialect*/", new Object[0]);
                    delSqlBuilder.append("/*XDB:NO_SHARDING*/", new Object[0]);
                }
                delSqlBuilder.append("delete from ", new Object[0]).append(this.shardTable, new Object[0]);
                if (isLang) {
                    delSqlBuilder.append(" where ", new Object[0]).appendIn("fpkid", range);
                } else {
                    delSqlBuilder.append(" where ", new Object[0]).appendIn(this.pkField, range);
                }
                ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getToRoute(), delSqlBuilder);
            }

            this.progress.setProgressDesc_2(BosRes.get("bos-archive", "CrossMoveWork_2", "Abnormal recovery of cross-database data migration, clear abnormal data, mvtable:{0},index={1},fromPK={2},toPK={3},size={4}", new Object[]{shardTable, splitTaskEntity.getIndex(), fromPK, toPK, bufferSize}));
            this.progress.setExecSql(sql.toString());
            this.progress.store();
        }

        List<Object[]> fieldValuesList = writerBuffer.stream().map(RowRecord::getColumns).collect(Collectors.toList());
        // Each record's column array is one parameter row of the batch; its length must equal the
        // placeholder count built from the same field list.
        DB.executeBatch(this.configuration.getToRoute(), this.crossInsertSql, fieldValuesList);

        if (this.progress.isNeedDel()) {
            loop++;
            if (loop > 3) {
                this.progress.setNeedDel(false);
            }
        }

        this.progress.setProgressDesc_2(BosRes.get("bos-archive", "CrossMoveWork_3", "Cross-database migration, mvtable:{0},index={1},fromPK={2},toPK={3},size={4}", new Object[]{shardTable, splitTaskEntity.getIndex(), fromPK, toPK, bufferSize}));
        this.progress.setExecSql(sql.toString());
        // The batch's last key becomes the resume point, and it is stored only after the insert
        // has succeeded.
        this.progress.setToPk(toPK);
        this.progress.store();
    }

    /**
     * 获取跨库迁移sql
     */
    private String getCrossInsertSql(String fieldsString, String shardTable) {
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);
        if (this.isReplace) {
            sql.append("replace into ").append(shardTable);
        } else {
            sql.append("insert into ").append(shardTable);
        }
        sql.append(" (").append(fieldsString).append(") values (");
        // For example, "fid,fname,fseq" gives n=3 and the clause "(fid,fname,fseq) values
        // (?,?,?)".
        int n = fieldsString.split(",").length;
        for (int i = 0; i < n; i++) {
            sql.append("?");
            if (i != n - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        return sql.toString();
    }
}
