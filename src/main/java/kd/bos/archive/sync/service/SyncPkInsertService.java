/*
 * Builds the primary-key stream table for a sync archive task and cuts it into split subtasks.
 * archiveInit makes sure the stream table with suffix 0 exists. doArchive picks a start pk, either
 * the interrupt pk from the progress record or the task's stored prepk. It then runs a
 * reader/writer task group that fills the table: an ORM reader starting from that pk, or a plugin
 * reader after the table is truncated. On XDB it also copies each row's shard findex. getPkIndexs
 * and split then page every findex into ranges bounded by head and tail fid, and these ranges
 * replace the task's split rows. Finally the reached pk is saved as prepk and the interrupt
 * position is cleared.
 */
package kd.bos.archive.sync.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.sync.service.taskgroup.pk.SyncPkForwardOrmReader;
import kd.bos.archive.sync.service.taskgroup.pk.SyncPkForwardPluginReader;
import kd.bos.archive.sync.service.taskgroup.pk.SyncPkForwardWriter;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 同步归档中pk数据写入
 */
public class SyncPkInsertService extends TaskServiceAbst {

    private WriterConfiguration configuration;

    public SyncPkInsertService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
    }

    @Override
    protected void archiveInit() throws SQLException {
        // 初始化父类流水
        super.archiveInit();
        // The table is created only when missing, using the pk type of the configured entity, so
        // repeated runs reuse the same table.
        boolean isExist = TableManager.get().existTable(configuration.getRoute(),
            ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(0L));
        if (!isExist) {
            TableManager.get().createTranMvTable(configuration.getRoute(), configuration.getMainTable(), true, 0L,
                ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()));
        }
    }

    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(
            MessageFormat.format("ArchiveTaskHandler SyncPkInsertService doArchive begin,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        // 调用具体的reader类，生成当前任务的主键流水，
        Object prePk = null;

        // A resumed run starts from the progress record's toPk. Otherwise the task's prepk is
        // used: empty gives null, a long pk type parses it to Long, and any other type keeps the
        // trimmed string.
        if (mp.isContinueSharding()) {
            prePk = mp.getToPk();
            mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_0",
                "Continue data filtering, interrupt location pk:{0}", new Object[] {prePk}));
        } else {
            String taskPrePk = taskEntity.getPrepk();
            PkTypeEnum pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
            prePk = StringUtils.isEmpty(taskPrePk) ? null
                : pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(taskPrePk.trim()) : taskPrePk.trim();
            mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1",
                "Start to data filter, first time execute...", new Object[] {}));
        }
        mp.store();
        Reader pkReader;
        Writer pkWriter;
        // Only the ORM reader receives prePk. The plugin branch empties the stream table and
        // builds it again without a start pk.
        if (configuration.getArchivePlugin() == null) {
            pkReader = new SyncPkForwardOrmReader(configuration, prePk);
            pkWriter = new SyncPkForwardWriter(configuration, mp);
        } else {
            SqlBuilder delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/");
            delSqlBuilder.append("/*XDB:NO_SHARDING*/");
            delSqlBuilder.append("truncate table ").append(ArchiveName.of(configuration.getMainTable())
                .getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
            ArchiveUtil.wrapSqlBuilderExecute(configuration.getRoute(), delSqlBuilder);
            pkReader = new SyncPkForwardPluginReader(configuration);
            pkWriter = new SyncPkForwardWriter(configuration, mp);
        }
        // The group reports its outcome through this object. A FAILED state is logged, published
        // to the task log and rethrown with the full stack trace, before any findex update or
        // split row is written.
        Communication runnerCommunication = new Communication();

        TaskGroupExecutor pkGroupExecutor =
            TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration, runnerCommunication, taskNodeEnum.getKey());
        pkGroupExecutor.doStart();

        if (runnerCommunication.getState() == State.FAILED) {
            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format(
                "ArchiveTaskHandler SyncPkInsertService doArchive stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                taskEntity.getEntitynumber(), taskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error,
                getProgressType());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }

        // 设置主键流水表中findex字段
        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        // Suffix 0 is the same table that archiveInit ensured exists.
        String mainMvTable = mainTN.getArchivePkmTable(0L);
        StringBuilder sql = new StringBuilder();
        // Under XDB each pk row takes the findex recorded in the sharding pk table, so splits
        // below are grouped by that index; a pk missing there keeps the index of this task's shard.
        if (configuration.isXdb()) {
            // The update matches stream rows to the sharding pk table by fid = fpk. The bound
            // parameter is this task's own index, used by coalesce when no match exists.
            String pkTable = TableName.of(configuration.getMainTable()).getPKTable();
            sql.append("update ").append(mainMvTable).append(" t1 set findex = ").append("coalesce((select t2.findex from ")
                .append(pkTable).append(" t2 where t1.fid = t2.fpk), ?)");
            DB.execute(configuration.getRoute(), ArchiveUtil.wrapSQL(sql.toString(), false, true), new Object[] {taskEntity.getIndex()});
        }
        // 条件补全，确定每个findex待操作pk在流水表中的范围
        List<Long> indexList = getPkIndexs(mainMvTable);
        List<SplitInfo> splitAllList = new ArrayList<>(10);
        for (Long index : indexList) {
            List<SplitInfo> splitList = split(mainMvTable, index);
            splitAllList.addAll(splitList);
        }

        // Old split rows are deleted only when new ones exist. An empty stream leaves any earlier
        // split tasks of this task untouched.
        if (splitAllList.size() > 0) {
            ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
            ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(), taskEntity.getEntitynumber(),
                ArchiveTaskNodeEnum.PKINSERT, splitAllList);
        }
        // The reached pk is persisted as prepk for a later run. toPk is then cleared, so the
        // stored progress no longer carries an interrupt position.
        if (null != mp.getToPk()) {
            ArchiveTaskRepository.get().updatePrepk(taskEntity.getId(), mp.getToPk().toString());
        }
        mp.setProgressDesc_1(
            BosRes.get("bos-archive", "ArchivePkInsertService_3", "Data filter complete", new Object[] {}));
        mp.setToPk(null);
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format(
            "ArchiveTaskHandler SyncPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
            taskEntity.getEntitynumber(), taskEntity.getId()));
        return false;
    }

    /**
     * Returns every distinct findex in the stream table, read as long. An empty table gives an
     * empty list, and then no split is produced.
     */
    private List<Long> getPkIndexs(String mainMvTable) {

        StringBuilder pkQuerySql =
            new StringBuilder(256).append("SELECT DISTINCT(findex) FINDEX FROM ").append(mainMvTable);
        return DB.query(configuration.getRoute(), pkQuerySql.toString(), rs -> {
            List<Long> ret = new ArrayList<>(8);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    /**
     * Counts the rows of one findex, derives page count and sizes, and fills one SplitInfo per
     * page with its 1-based page number, size and head/tail fid. Inner boundaries are found by a
     * cursor query for each page.
     */
    private List<SplitInfo> split(String mainMvTable, Long index) {

        // 1. 获取总数
        StringBuilder sql = new StringBuilder("select count(*) from ").append(mainMvTable).append(" where findex =?");
        long pkCount = DB.query(configuration.getRoute(), sql.toString(), new Object[] {index}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });

        // 2. 计算分页数(最后一页的大小【1-splitPageSize】)
        int splitPageSize = ArchiveConstant.SYNC_SPLIT_PAGE_SIZE;
        long pageSize = 0;
        long lastPageSize = 0;
        int count = 0;
        // Example with a page size of 1000: 2500 rows give pageSize 1000 and count 2 + 1 = 3,
        // while 2000 rows give count 2. With 700 rows there is one page of 700, and with 0 rows
        // the list stays empty.
        if (pkCount > splitPageSize) {
            pageSize = splitPageSize;
            count = (int)(pkCount / pageSize) + ((pkCount % pageSize) > 0 ? 1 : 0);
        } else if (pkCount > 0) {
            pageSize = (int)pkCount;
            count = 1;
        } else {
            count = 0;
        }

        // 3. 封装 SplitInfo 信息
        List<SplitInfo> splitList = new ArrayList<>(count);
        if (count > 0) {
            // The last page holds the remainder, or a full page when the remainder is zero. So
            // 2500 rows give 500, and 2000 or 700 rows give 1000 or 700.
            lastPageSize = (pkCount % pageSize) > 0 ? (pkCount % pageSize) : pageSize;

            // 3.1 查找列表首 fid
            sql.setLength(0);
            sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?")
                .append(" order by fid asc ");
            // count > 0 guarantees at least one row here, so the 0L fallback of this query and the
            // tail query below is not reached in normal flow.
            Object firstPk = DB.query(configuration.getRoute(), sql.toString(), new Object[] {index}, rs -> {
                if (rs.next()) {
                    return rs.getObject(1);
                }
                return 0L;
            });

            // 3.2 查找列尾 fid
            sql.setLength(0);
            sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?")
                .append(" order by fid desc ");
            Object endPk = DB.query(configuration.getRoute(), sql.toString(), new Object[] {index}, rs -> {
                if (rs.next()) {
                    return rs.getObject(1);
                }
                return 0L;
            });

            // 3.3 创建 N 个 SplitInfo
            for (int i = 0; i < count; i++) {
                SplitInfo splitInfo = new SplitInfo();
                splitList.add(splitInfo);
                splitInfo.setIndex(index);
                splitInfo.setPageNum(i + 1);
                PairPk pairPk = new PairPk();
                splitInfo.setPairPk(pairPk);
            }

            // 3.4 循环设置 SplitInfo 信息
            // 游标查找，最前面的 fid 记为 lastPk
            Object lastPk = firstPk;
            // lastPk always holds the head fid of the current page and serves as the lower bound
            // of the next cursor query.
            for (int i = 0; i < count; i++) {
                SplitInfo curInfo = splitList.get(i);
                // Only the first page takes its head from firstPk. Every later head is written
                // while the page before it is processed.
                if (i == 0) {
                    curInfo.getPairPk().setHeadPk(firstPk);
                }

                // The last page needs no query: its tail is the largest fid of the index. With
                // count 1, firstPk and endPk bound the single page.
                if (i == count - 1) {
                    curInfo.setPageSize(lastPageSize);
                    curInfo.getPairPk().setTailPk(endPk);
                } else {
                    curInfo.setPageSize(pageSize);
                    // 进行游标查找，从 lastPk 起取第 pageSize 条（当前页尾）和第 pageSize+1 条（下一页首）记录的 fid
                    SplitInfo nextInfo = splitList.get(i + 1);
                    sql.setLength(0);
                    // The query skips pageSize - 1 rows from lastPk (inclusive) and takes two.
                    // Example with pageSize 1000: rows 1 to 999 of the page are skipped, row 1000
                    // becomes this page's tail, and row 1001 becomes the next page's head.
                    sql.append("select top 2,").append(pageSize - 1).append(" fid from ").append(mainMvTable)
                        .append(" where findex = ? ").append(" and fid >= ? ").append(" order by fid asc ");
                    // The value returned is the next page's head, which becomes lastPk. Each inner
                    // page therefore costs one query starting from its own head.
                    lastPk = DB.query(configuration.getRoute(), sql.toString(), new Object[] {index, lastPk}, rs -> {
                        int size = 0;
                        Object temp = 0;
                        while (rs.next()) {
                            Object value = rs.getObject(1);
                            if (size == 0) {
                                curInfo.getPairPk().setTailPk(value);
                            } else {
                                nextInfo.getPairPk().setHeadPk(value);
                                temp = value;
                            }
                            size++;
                        }
                        return temp;
                    });
                }
            }
        }
        return splitList;
    }
}
