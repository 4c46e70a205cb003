/*
 * For one split task, writes each batch of main pks into the split pk table named by the task's
 * sequence. Then, for every child config in sort-key order, it fills that child's split pk table
 * by joining a pk table to the child's source table over the batch's pk range. First-level
 * children join the main split table. Deeper children join their parent's split table, so they see
 * this batch only if the parent was handled earlier in the same loop. Progress is then advanced to
 * the last pk of the batch.
 */
package kd.bos.archive.task.taskgroup.pk;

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
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Store main table and sub-table primary keys in the split intermediate tables.
 */
public class PkSplitWriter extends DBWriterAbst {
    private ArchiveSplitTaskEntity splitTaskEntity;
    /**
     * loop is a counter, it is used to count the number of times the thread goes through the write,
     * when the count value is greater than 3, progress.isNeedDel() is set to false, avoid always delete the retrieved pks.
     */
    private int loop = 0;

    public PkSplitWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        String splitMainMvTable = mainTN.getArchivePkmTable(splitTaskEntity.getSeq());
        int size = writerBuffer.size();
        // An empty buffer fails here. The child queries use fromPk..lastPk as a range, so they
        // cover exactly this batch when the buffer is sorted by pk.
        Object fromPk = writerBuffer.get(0).getPk();
        Object lastPk = writerBuffer.get(size - 1).getPk();
        List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        if (DBType.MySQL == dbType) {
            //防重处理
            sql.append("replace into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
        } else {
            if (progress.isNeedDel()) {
                //避免重新开始时数据重复,新增保存前删除可能重复的数据
                deleteDuplicate(splitMainMvTable, "fid",
                        writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
            sql.append("insert into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
        }
        // Main pks must be written before the loop, because first-level child queries join against
        // this table.
        DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
        for (ArchiveConfig key : configuration.getSortKey()) {
            // main table skip
            if (key == configuration.getMainArchiveConfig()) {
                continue;
            }

            String entryPKField = key.getPrimaryKey();
            // Every sort key other than the main config is cast to ChildrenArchiveConfig; any
            // other type throws ClassCastException.
            ChildrenArchiveConfig childrenConfig = (ChildrenArchiveConfig) key;
            ArchiveName entryTN = ArchiveName.of(childrenConfig.getTable());
            String entryPkmTable = entryTN.getArchivePkmTable(splitTaskEntity.getSeq());
            ArchiveConfig parentConfig = childrenConfig.getParent();
            boolean isFirstLevel = parentConfig instanceof MainArchiveConfig;
            String joinField = childrenConfig.getJoinField();

            boolean isArchive = configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
            boolean isShardHandle = configuration.isXdb() && isArchive;
            String oriTable = childrenConfig.getTable();
            String logicTable = childrenConfig.getLogicTable();

            // archive with xdb: shard table of the current index; otherwise original table (archive) or logic table (unarchive)
            String shardTable = isShardHandle
                    ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
                    : isArchive ? oriTable : logicTable;
            if (isShardHandle) {
                // 传入的findex 必须在分库分表规则内， 否则可能分片表不存在
                boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
                // When the shard table for this index does not exist, the child is skipped
                // entirely, including its delete and insert.
                if (!isExist) {
                    continue;
                }
            }

            // A re-run batch first clears the child pks it may have written before the interruption.
            if (progress.isNeedDel()) {
                DB.execute(configuration.getFromRoute(), "/*dialect*//*XDB:NO_SHARDING*/delete from " + entryPkmTable
                        + " where fbillid >= ? and fbillid <= ?", new Object[]{fromPk, lastPk});
            }
            sql.setLength(0);
            sql.append("/*dialect*/");
            sql.append("/*XDB:NO_SHARDING*/");
            sql.append("insert into ").append(entryPkmTable).append("(findex,fid,fbillid)");
            // findex is written as a literal from the task, and fid receives the child row's own
            // pk.
            sql.append(" select ").append(splitTaskEntity.getIndex()).append(", C.").append(entryPKField);
            if (isFirstLevel) {
                //查询的是主档,主档的上级节点为档案节点
                sql.append(", C.").append(joinField);
                sql.append(" from ").append(splitMainMvTable).append(" A");
                sql.append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
                sql.append(" where A.FID >= ? and A.FID <=?");
            } else {
                String parentTable = ArchiveName.of(parentConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
                // Deeper levels copy fbillid from the parent row, so every level carries the main
                // pk and can be filtered by the same fromPk..lastPk range.
                sql.append(", A.fbillid");
                sql.append(" from ").append(parentTable).append(" A").
                        append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
                sql.append(" where A.fbillid >= ? and A.fbillid <=?");
            }
            DB.execute(configuration.getFromRoute(), sql.toString(), new Object[]{fromPk, lastPk});
        }
        //进度处理
        if (progress.isNeedDel()) {
            // Same rule as in the reverse writer: after the fourth batch written with deletion on,
            // deletion is turned off for later batches.
            loop++;
            if (loop > 3) {
                progress.setNeedDel(false);
            }
        }
        progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_5",
                "pk intermediate table data generation:fromPK={0}, toPK={1}, pks={2}", fromPk, lastPk, size));
        progress.setToPk(lastPk);
        progress.store();
    }
}
