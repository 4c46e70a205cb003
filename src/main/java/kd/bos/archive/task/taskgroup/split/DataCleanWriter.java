/*
 * Removes already-migrated rows batch by batch from every value table that the configuration's
 * multimap maps to the key table. For each value table it resolves the physical table: the
 * sharding table for this split's index under XDB when not unarchiving. It skips shard tables that
 * do not exist and deletes the batch keys in chunks. With an index strategy configured, archiving
 * first copies main-table rows into the archive primary-key table through a per-split key cache
 * table, and unarchiving deletes those keys from it. Progress is stored after each table and again
 * after the whole batch.
 */
package kd.bos.archive.task.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * 清理从库数据writer
 *
 */
public class DataCleanWriter extends DBWriterAbst {

    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig keyConfig; //主键表的configuration
    private List<ArchiveConfig> valueConfigs; //值表的configuration

    private boolean isShardHandle;
    /**
     * True for every task type except unarchive; it selects both sharded handling and the physical
     * rather than logic table name.
     */
    private boolean isNotUnarchive;

    /**
     * Counts batches handled while progress requests deletion; on the fourth such batch deletion
     * of duplicates is switched off.
     */
    private int loop = 0;

    //主键分仓映射缓存表信息
    private String keyMvTable;
    //主表主键
    private String mainKeyField;
    //主键分仓映射表信息
    private String apkTable;
    private String fieldsString;

    /**
     * apkTable is set only when index fields are configured, and keyMvTable, mainKeyField and
     * fieldsString are set only when archiving as well; doBatchInsert uses them under the same
     * conditions.
     */
    public DataCleanWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig keyConfig, IProgress progress) throws SQLException {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.keyConfig = keyConfig;
        this.valueConfigs = (List) this.configuration.getMultimap().get(this.keyConfig);
        this.isNotUnarchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        this.isShardHandle = this.configuration.isXdb() && isNotUnarchive;
        if (configuration.getIndexConfigEntity() != null && configuration.getIndexConfigEntity().getIndicesfields() != null && configuration.getIndexConfigEntity().getIndicesfields().length() > 0) {
            this.apkTable = ArchiveName.of(this.configuration.getMainTable()).getArchivePkTable();
            if (ArchiveTaskTypeEnum.ARCHIVE == this.configuration.getTaskEntity().getTasktype()) {
                this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
                this.mainKeyField = configuration.getMainArchiveConfig().getPrimaryKey();
                this.fieldsString = this.getColumns(this.apkTable);
            }
        }
    }


    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        Object fromPK = writerBuffer.get(0).getPk(); //记录开始的pk
        Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk(); //记录结束的pk
        int bufferSize = writerBuffer.size();
        for (ArchiveConfig archiveConfig : this.valueConfigs) {
            String pkField = archiveConfig.getPrimaryKey();
            String oriTable = archiveConfig.getTable();
            // Under XDB the sharding table for this split's index; otherwise the physical table
            // for non-unarchive tasks and the logic table for unarchive.
            String shardTable = this.isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex()) : ((isNotUnarchive) ? oriTable : archiveConfig.getLogicTable());
            if (this.isShardHandle) {
                //分表下，如果表不存在则跳过清理
                boolean isExist = TableManager.get().existTable(this.configuration.getFromRoute(), shardTable);
                if (!isExist) {
                    continue;
                }
            }
            //开启了索引策略且为主表时，归档时添加数据到主键分仓表中
            if (archiveConfig == this.configuration.getMainArchiveConfig() && this.configuration.getIndexConfigEntity() != null && this.configuration.getIndexConfigEntity().getIndicesfields() != null
                    && this.configuration.getIndexConfigEntity().getIndicesfields().length() > 0 && ArchiveTaskTypeEnum.ARCHIVE == this.configuration.getTaskEntity().getTasktype()) {
                StringBuilder sql = new StringBuilder(128);
                sql.setLength(0);
                // On MySQL replace overwrites existing rows in apkTable; on other databases, rows
                // left by an interrupted run are deleted by fpk first, for as long as progress
                // requests it.
                if (DBType.MySQL == this.dbType) {
                    sql.append("replace into ").append(this.apkTable);
                } else {
                    if (this.progress.isNeedDel()) {
                        this.deleteDuplicate(this.apkTable, "fpk", writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
                    }
                    sql.append("insert into ").append(this.apkTable);
                }
                //'ARCHIVE_ROUTE' farchiveroute
                sql.append(" (").append(this.fieldsString).append(") ").append(" select '").append(this.configuration.getConfigEntity().getArchiveRoute()).append(this.configuration.getConfigEntity().getLogicSuffix()).append("',")
                        .append(this.packJoinField(this.fieldsString, this.mainKeyField)).append(" from ").append(this.keyMvTable).append(" A inner join ").append(shardTable).append(" B on B.")
                        .append(pkField).append("=A.FID where A.FID>=? and A.FID<=? ");
                // For example, with fieldsString "farchiveroute,fpk,fbillno" and main key fid this
                // becomes insert into apkTable (farchiveroute,fpk,fbillno) select
                // 'route+suffix',B.fid,B.fbillno from keyMvTable A inner join shardTable B on
                // B.fid=A.FID where A.FID>=? and A.FID<=?, bound to the batch's first and last key
                // and run on the source route before the rows are deleted.
                DB.execute(this.configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPk});
            }
            // The key table's batch keys are matched against each value table's own primary-key
            // column.
            List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            List<List> splitList = this.deleteSplitList(pks);
            for (List range : splitList) {
                SqlBuilder delSqlBuilder = new SqlBuilder();
                delSqlBuilder.append("/*dialect*/", new Object[0]);
                //跳过分表检测
                delSqlBuilder.append("/*XDB:NO_SHARDING*/", new Object[0]);
                delSqlBuilder.append("delete from ", new Object[0]).append(shardTable, new Object[0]).append(" where ", new Object[0]);
                delSqlBuilder.appendIn(pkField, range);
                // Data sync deletes on the target route; every other task type deletes on the
                // source route.
                if (ArchiveTaskTypeEnum.DATASYNC == this.configuration.getTaskEntity().getTasktype()) {
                    ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getToRoute(), delSqlBuilder);
                } else {
                    ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getFromRoute(), delSqlBuilder);
                    if (archiveConfig == this.configuration.getMainArchiveConfig()) {
                        //分表下删除主键映射表主键
                        if (this.isShardHandle && ArchiveTaskTypeEnum.ARCHIVE == this.configuration.getTaskEntity().getTasktype()) {
                            TableName tableName = TableName.of(this.configuration.getMainTable());
                            SqlBuilder pkDelSql = new SqlBuilder();
                            pkDelSql.append("/*dialect*/", new Object[0]);
                            //跳过分表检测
                            pkDelSql.append("/*XDB:NO_SHARDING*/", new Object[0]);
                            pkDelSql.append("delete from ", new Object[0]).append(tableName.getPKTable(), new Object[0]).append(" where ", new Object[0]);
                            pkDelSql.appendIn("fpk", range);
                            ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getFromRoute(), pkDelSql);
                        }
                        // When unarchiving with an index strategy, the restored keys are removed
                        // from the archive primary-key table on the target route.
                        if (this.configuration.getIndexConfigEntity() != null && this.configuration.getIndexConfigEntity().getIndicesfields() != null
                                && this.configuration.getIndexConfigEntity().getIndicesfields().length() > 0 && ArchiveTaskTypeEnum.UNARCHIVE == this.configuration.getTaskEntity().getTasktype()) {
                            SqlBuilder pkDelSql = new SqlBuilder();
                            pkDelSql.append("/*dialect*/", new Object[0]);
                            //跳过分表检测
                            pkDelSql.append("/*XDB:NO_SHARDING*/", new Object[0]);
                            pkDelSql.append("delete from ", new Object[0]).append(this.apkTable, new Object[0]).append(" where ", new Object[0]);
                            pkDelSql.appendIn("fpk", range);
                            ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getToRoute(), pkDelSql);
                        }
                    }
                }
            }
            this.progress.setProgressDesc_2(BosRes.get("bos-archive", "DataCleanWork_2", "Data cleaning, mvtable:{0},index={1},fromPK={2},toPK={3},size={4}", new Object[]{shardTable, splitTaskEntity.getIndex(), fromPK, toPk, bufferSize}));
            this.progress.setExecSql(null);
            this.progress.store();
        }
        //执行数批后不再清理重复数据
        if (this.progress.isNeedDel()) {
            loop++;
            if (loop > 3) {
                this.progress.setNeedDel(false);
            }
        }
        // The resume point is stored only after every value table has been cleaned for this batch.
        this.progress.setToPk(toPk);
        this.progress.setExecSql(null);
        this.progress.setProgressDesc_2(BosRes.get("bos-archive", "DataCleanWork_3", "Data cleaning, task table: {0}, index={1}, fromPK={2} before data migration is completed, continue to the next stage of cleaning", new Object[]{this.keyConfig.getTable(), splitTaskEntity.getIndex(), toPk}));
        this.progress.store();
    }

    /**
     * Reads the table's columns on the source route and joins them with commas, moving
     * farchiveroute to the front; for example fpk,farchiveroute,fbillno gives
     * "farchiveroute,fpk,fbillno".
     */
    private String getColumns(String table) throws SQLException {
        List<Column> columnList = TableManager.get().getColumns(this.configuration.getFromRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase("farchiveroute")) {
                continue;
            }
            if (columnStr.length() > 0) {
                columnStr.append(',');
            }
            columnStr.append(columnName);
        }
        columnStr.insert(0, "farchiveroute,");
        return columnStr.toString();
    }

    /**
     * Builds the B-prefixed select list for fieldsString, replacing fpk with the main key and
     * dropping farchiveroute, whose place the quoted route literal takes; it relies on
     * farchiveroute not being last, as getColumns arranges, so no trailing comma is left.
     */
    private String packJoinField(String fieldsString, String mainKeyField) {
        StringBuilder sql = new StringBuilder();
        String[] columnList = fieldsString.split(",");
        int n = columnList.length;
        for (int i = 0; i < n; i++) {
            String columnName = columnList[i];
            if (columnName.equalsIgnoreCase("fpk")) {
                columnName = mainKeyField;
            } else if (columnName.equalsIgnoreCase("farchiveroute")) {
                continue;
            }
            sql.append('B').append('.').append(columnName);
            if (i != n - 1) {
                sql.append(',');
            }
        }
        return sql.toString();
    }
}
