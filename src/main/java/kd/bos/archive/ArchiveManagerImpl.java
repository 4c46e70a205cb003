/*
 * Runs archive status checks and builds reverse-archive tasks, through one shared instance that
 * delegates to repositories and to the per-account pause runtime. Each reverse task first writes
 * its bill ids into t_cbs_archi_reverse_mvrcd under a task id. It then inserts a reverse record
 * carrying the bill count and a batch number, and queues the task by entity id and number. The
 * bill ids come from a caller's list, from paging through the archived logical table, or from
 * paging through a cross-archive table filtered by its task id. Paging is keyset-based:
 * queryPageRange returns one ordered page, and callers loop until a short or empty page.
 */
package kd.bos.archive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveDatabaseRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveReverseRecordRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * 
 * 归档指令实现接口
 * <p>
 */
final class ArchiveManagerImpl implements ArchiveManager, ArchiveLogable {
    /**
     * Constructor is private, so every caller shares this one instance.
     */
    protected final static ArchiveManagerImpl INSTANCE = new ArchiveManagerImpl();

    private ArchiveManagerImpl() {
    }

    @Override
    public void notifyTaskPaused(boolean paused, String tableName) {
        // Goes to the runtime of the current request's account, which sets the flag on this node
        // and broadcasts it to the others.
        ArchiveTaskRuntime.get().fireTaskPaused(paused, tableName);
    }

    @Override
    public boolean checkConfigEnd(long configId) {
        return ArchiveTaskRepository.get().checkLastConfigEnd(configId);
    }

    @Override
    public boolean checkScheduleEnd(long scheduleId) {
        return ArchiveTaskRepository.get().checkLastScheduleEnd(scheduleId);
    }

    @Override
    public List<ArchiveEntityEntity> loadArchiveEntityrcdList() {
        return ArchiveEntityRepository.get().loadArchiveEntityList(null, null);
    }

    @Override
    public List<ArchiveDatabaseEntity> loadESArchiveDatabaseList() {
        // Only databases whose route type key is the ES key are returned.
        return ArchiveDatabaseRepository.get().getDatabaseEntityList(ArchiveRouteType.ES.getKey());
    }

    /********************************* 反归档 ****************************************************************/

    @Override
    public long addArchiveReverseTask(long entityId, List<Object> billList) {
        // Reverse-archives an explicit list of bill ids for the archive entity with the given id.
        ArchiveEntityEntity entityrcdEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityId);
        // 单据去重
        HashSet<Object> set = new HashSet<>(billList);
        // Rebuilding from a HashSet drops duplicates and the list's order, so the stored count is
        // the distinct count: [5, 5, 7] records 2.
        billList = new ArrayList<>(set);
        // The batch number is the record id written in base 36.
        long recordId = ID.genLongId();
        String batchnum = ID.longTo36Radix(recordId);

        // 反归档记录
        ArchiveReverseRecordRepository.get().insertReverseRecord(recordId, entityrcdEntity.getId(), batchnum, billList.size());
        // 往反归档单据记录插入数据
        long taskId = recordId;
        // Here the task id is the record id, and the bill rows are written before the task is
        // queued and submitted.
        insertArchiveReverseMvrcd(taskId, billList);
        // 更新任务队列
        ArchiveTaskRepository.get().insertReverseTask(taskId, recordId, batchnum, entityrcdEntity.getId(), entityrcdEntity.getEntitynumber());

        // 提交反归档任务执行
        ArchiveService.get().submitChangeTask(entityrcdEntity.getEntitynumber());

        return taskId;
    }

    @Override
    public long addArchiveReverseTask(long entityId) throws Exception {
        // Reverse-archives every row of the entity's archived range.
        ArchiveEntityEntity entityrcdEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityId);
        long recordId = ID.genLongId();
        String batchnum = ID.longTo36Radix(recordId);

        //解析archiveRoute
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(entityrcdEntity.getArchiveRoute());

        // 将选择范围内数据更新到反归档单据记录表
        IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityrcdEntity.getEntitynumber(), null);
        //主键名称
        String pkField = rootDT.getPrimaryKey().getAlias();
        //单据表名
        String mainTable = rootDT.getAlias();
        //按范围归档的逻辑表
        String logicTable = mainTable + logicArchiveRoute.getLogicSuffix();
        //获取归档数据库
        DBRoute archiveRoute = logicArchiveRoute.isCurrentArchive() ? DBRoute.of(rootDT.getDBRouteKey()) : DBRoute.of(logicArchiveRoute.getRealArchiveKey());

        // Rows are read from the main table name plus the route's logic suffix, on the entity's
        // own route when the archive is current, else on the real archive key; unlike the list
        // variant, the task id is a separate new id.
        long taskId = ID.genLongId();
        // A null start key makes the first page begin at the smallest key.
        Object fromPK = null;
        long totalSize = 0;
        //分页查询执行插入
        while (true) {
            // A task id of 0 adds no ftaskid filter.
            PageRange range = queryPageRange(logicTable, pkField, archiveRoute, fromPK, 0);
            if (range.size == 0)
                break;
            insertArchiveReverseMvrcd(taskId, range.pks);
            totalSize += range.size;
            // A full page may have more rows after it, so the next query starts after its last
            // key; a short page ends the loop. With page size N, 2N+3 rows give pages N, N, 3 and
            // totalSize 2N+3, while exactly 2N rows cost one more query that returns 0.
            if (range.size == ArchiveConstant.PAGE_SIZE) {
                fromPK = range.toPK;
            } else {
                break;
            }
        }

        // The record is written after paging so it carries the final total.
        ArchiveReverseRecordRepository.get().insertReverseRecord(recordId, entityrcdEntity.getId(), batchnum, totalSize);
        // 更新排队队列
        ArchiveTaskRepository.get().insertReverseTask(taskId, recordId, batchnum, entityrcdEntity.getId(), entityrcdEntity.getEntitynumber());

        // 提交反归档任务执行
        ArchiveService.get().submitChangeTask(entityrcdEntity.getEntitynumber());
        return taskId;
    }

    @Override
    public void addArchiveReverseTaskByBatchNo(long crossInfoId) throws Exception {
        ArchiveCrossInfoEntity crossInfoEntity = ArchiveCrossInfoRepository.get().loadCrossInfo(crossInfoId);
        // Only a cross record whose reverse status is "0" is processed; any other status returns
        // without doing anything.
        if(!crossInfoEntity.getReversestatus().equals("0"))
            return;
        // The entity is found by the cross record's entity number and archive route, not by id.
        ArchiveEntityEntity entityrcdEntity = ArchiveEntityRepository.get().loadArchiveEntity(crossInfoEntity.getEntitynumber(), crossInfoEntity.getArchiveRoute());
        long recordId = ID.genLongId();
        String batchnum = ID.longTo36Radix(recordId);
        // 将选择范围内数据更新到反归档单据记录表
        long taskId = ID.genLongId();
        Object fromPK = null;
        long totalSize = 0;
        while (true) {
            // Bill ids are paged from the base database, restricted to the cross record's task id.
            PageRange range = queryPageRange("t_cbs_archi_cross_mvrcd", "fbillid", DBRoute.base, fromPK, crossInfoEntity.getTaskid());
            if (range.size == 0)
                break;
            insertArchiveReverseMvrcd(taskId, range.pks);
            totalSize += range.size;
            if (range.size == ArchiveConstant.PAGE_SIZE) {
                fromPK = range.toPK;
            } else {
                break;
            }
        }

        // 更新反归档任务队列
        ArchiveReverseRecordRepository.get().insertReverseRecord(recordId, entityrcdEntity.getId(), batchnum, totalSize);
        ArchiveTaskRepository.get().insertReverseTask(taskId, recordId, batchnum, entityrcdEntity.getId(), crossInfoEntity.getEntitynumber());
        // Setting the status to "1" after queueing makes a repeated call for the same cross record
        // stop at the status check.
        ArchiveCrossInfoRepository.get().updateReversestatus(crossInfoId, "1");
    }

    @Override
    public boolean checkTaskEnd(long taskId) {
        return ArchiveTaskRepository.get().checkTaskEnd(taskId);
    }

    /**
     * 往反归档单据记录插入数据
     */
    private void insertArchiveReverseMvrcd(long taskId, List<Object> billList) {
        // Each bill gets a fresh row id, and rows are sent in batches.
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_cbs_archi_reverse_mvrcd").append("(fid,ftaskid,fbillid) values(?,?,?)");
        final List<Object[]> paramList = new ArrayList<Object[]>(billList.size());
        for (Object billid : billList) {
            Object[] param = {ID.genLongId(), taskId, billid};
            paramList.add(param);
            // The flush happens once the list exceeds 1000, so full batches hold 1001 rows: 2500
            // bills go as 1001, 1001 and 498.
            if (paramList.size() > 1000) {
                // 往反归档单据记录表插入数据
                DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramList);
                paramList.clear();
            }
        }
        // Sends the remainder; an empty bill list executes no batch.
        if (paramList.size() > 0) {
            // 往反归档单据记录表插入数据
            DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramList);
            paramList.clear();
        }
    }

    /***************************** 辅助类 ***********************************/
    /**
     * 分页数据
     */
    static class PageRange {
        /**
         * fromPK and toPK hold the first and last key of the page; for an empty page both stay
         * null and size is 0.
         */
        public Object fromPK;
        public List<Object> pks;
        public List<Object[]> fieldValuesList;
        public Object toPK;
        //enities size
        public int size;
    }

    // 查询分页过程
    private PageRange queryPageRange(String mainTable, String pkField, DBRoute archiRoute, Object fromPK, long taskid) throws Exception {
        StringBuilder sql = new StringBuilder(128);
        List<Object> paramList = new ArrayList<Object>(2);
        // Builds "select top N pk from table [where pk > ?] [and|where ftaskid = ?] order by pk",
        // adding parameters in placeholder order, e.g. start 100 and task 9 give params [100, 9].
        sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" ").append(pkField).append(" from ").append(mainTable);
        if (fromPK != null) {
            sql.append(" where ").append(pkField).append(">?");
            paramList.add(fromPK);
        }

        // 增加过滤条件taskid
        if (taskid > 0) {
            if (fromPK != null)
                sql.append(" and ftaskid = ? ");
            else
                sql.append(" where ftaskid = ? ");
            paramList.add(taskid);
        }

        // Ordering by the key makes the last row the largest key, so toPK is a valid exclusive
        // start for the next page.
        sql.append(" order by ").append(pkField);

        return DB.query(
                archiRoute,
                ArchiveUtil.wrapSQL(sql.toString(), false, true), paramList.toArray(),
                (rs) -> {
                    // Rows are read from the internal result set obtained through
                    // KDResultSetUnwrapper.
                    rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
                    PageRange range = new PageRange();
                    range.pks = new ArrayList<Object>(ArchiveConstant.PAGE_SIZE);
                    int size = 0;
                    Object last = range.fromPK;
                    Object temp = null;
                    while (rs.next()) {
                        temp = rs.getObject(1);
                        // The first row read becomes the page's fromPK.
                        if (size == 0) {
                            range.fromPK = temp;
                        }
                        last = temp;
                        range.pks.add(temp);
                        ++size;
                    }
                    range.toPK = last;
                    range.size = size;
                    return range;
                }
        );
    }
}
