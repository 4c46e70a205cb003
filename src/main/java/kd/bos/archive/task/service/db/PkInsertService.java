/*
 * Runs the pk-insert node of an archive task: init ensures the pk table exists on the source route
 * and, for data sync, records the newest modify time in the target table once, when that column
 * exists. doArchive picks a reader and writer by plugin, cascade parent and task type, runs them
 * as a task group that fills the pk table, and rethrows any failure. It then groups the pks by
 * findex and cuts each group into fid-ordered pages saved as split tasks. On the first archive or
 * unarchive run it also inserts cascade child tasks and records how many this task must wait on.
 * Progress in mp is stored at the start and end of the step.
 */
package kd.bos.archive.task.service.db;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkCascadeReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardDbReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardOrmReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardPluginReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardWriter;
import kd.bos.archive.task.taskgroup.pk.PkReverseDbReader;
import kd.bos.archive.task.taskgroup.pk.PkReverseWriter;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

public class PkInsertService extends TaskServiceAbst {
    /**
     * Database-side settings for this task; archiveInit also writes the captured max modify time
     * into it.
     */
    private DBConfiguration configuration;

    public PkInsertService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;

    }

    @Override
    protected void archiveInit() throws SQLException  {

        super.archiveInit();

        // The pk table name is derived from the main table and the config suffix; doArchive
        // truncates, updates and splits this same table, so it must exist first.
        boolean isExist = TableManager.get().existTable(this.configuration.getFromRoute(),
                ArchiveName.of(this.configuration.getMainTable()).getArchivePkmTable(this.configuration.getConfigEntity().getSuffix()));
        if (!isExist) {
            TableManager.get().createTranMvTable(this.configuration.getFromRoute(), this.configuration.getMainTable(), true,
                    this.configuration.getConfigEntity().getSuffix() ,ArchiveUtil.getPkTypeEnum(this.configuration.getEntitynumber()));
        }

        if (ArchiveTaskTypeEnum.DATASYNC == this.taskEntity.getTasktype()) {
        	// Captured only while the progress has none, so a rerun keeps the value from the first
        	// capture instead of the target's newer maximum.
        	if (mp.getMaxModifytime() == null) {
	            Imeta meta = MetaFactory.getMeta(this.configuration.getToRoute());
	            List<Column> columnList = meta.queryColumns(this.configuration.getToRoute(), this.configuration.getMainTable());
                String modifyTimeField = getModifyTimeField(taskEntity.getConfigid(),taskEntity.getEntitynumber());
                boolean isFieldExist = false;
	            for (Column column : columnList) {
		            if (column.getColumnName().equalsIgnoreCase(modifyTimeField)) {
			            isFieldExist = true;
			            break;
		            }
	            }
	            // If the target main table lacks this column nothing is stored, mp stays null and
	            // the lookup repeats on the next init.
	            if (isFieldExist) {
		            // Queried on the target route; an empty table yields a null max, which is
		            // stored as is and so also leads to another lookup next time.
		            Date  maxModifytime = DB.query(this.configuration.getToRoute(),
                            ArchiveUtil.wrapSQL("select max("+modifyTimeField+") from " + this.configuration.getMainTable(), true, true),
                            rs -> {
				            if (rs.next()) {
					            return rs.getTimestamp(1);
				            }
				            return null;
			            });
		            mp.setMaxModifytime(maxModifytime);
		            this.configuration.setMaxModifytime(maxModifytime);
		            mp.store(false);
	            }
        }
        }
    }

    /**
     * Maps the configured time attribute of an entity to a column name: a blank attribute, or one
     * that no ORM property name equals, falls back to fmodifytime, otherwise the matching
     * property's alias is returned and used as the column in the max() query.
     */
    public static String getModifyTimeField(long configId, String entityNumber) {
        String defaultModifyTimeField = "fmodifytime";

        String timeAttr = ArchiveConfigRefbdRepository.get().getTimeAttr(configId,entityNumber);
        if(StringUtils.isBlank(timeAttr)){
            return defaultModifyTimeField;
        }

        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
        DataEntityPropertyCollection ps = dt.getProperties();
        for(IDataEntityProperty dp:ps){
            if(dp.getName().equals(timeAttr)){
                return dp.getAlias();
            }
        }

        return defaultModifyTimeField;
    }

    /**
     * Fills the pk table through a reader/writer task group, then pages its pks per findex into
     * split tasks; reruns resume or skip work using the flags and pk kept in mp.
     */
    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive begin,entitynumber:{0}, taskId:{1}",
                this.taskEntity.getEntitynumber(), this.taskEntity.getId()));

        Object prePk = null;
        // When continuing, the last stored toPk is handed to the non-plugin readers as their
        // starting point; on a first run prePk stays null.
        if (mp.isContinueSharding()) {
            prePk = mp.getToPk();
            mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_0", "Continue data filtering, interrupt location pk:{0}", new Object[]{prePk}));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "Start to data filter, first time execute..."));
        }
        // Stored before any reading so the description is visible while this thread may wait on
        // its parent below.
        mp.store();// 先存储进度

        Reader pkReader;
        Writer pkWriter;
        if (this.configuration.getArchivePlugin() == null) {
            // A cascade child (non-zero parent id) reads through PkCascadeReader once its parent
            // has left the early nodes, whatever its task type.
            if (this.taskEntity.getParentid() != 0) { //级联子任务
                // Polls every 51 seconds, reloading the parent each time, with no upper limit on
                // the wait.
                while (!isParentComplete()) {    //等待父任务完成
                    Thread.sleep(51000L);
                }
                pkReader = new PkCascadeReader(this.configuration, prePk);
                pkWriter = new PkForwardWriter(this.configuration, mp);
            } else if (ArchiveTaskTypeEnum.ARCHIVE == this.taskEntity.getTasktype()|| ArchiveTaskTypeEnum.DATACLEAN == this.taskEntity.getTasktype()) {
                // Top-level archive and data-clean tasks read pks through the ORM reader.
                pkReader = new PkForwardOrmReader(this.configuration, prePk);
                pkWriter = new PkForwardWriter(this.configuration, mp);
            } else if (ArchiveTaskTypeEnum.UNARCHIVE == this.taskEntity.getTasktype()) {
                // Unarchive is the one branch pairing a reverse reader with PkReverseWriter
                // instead of PkForwardWriter.
                pkReader = new PkReverseDbReader(this.configuration, prePk);
                pkWriter = new PkReverseWriter(this.configuration, mp);
            } else {
                // Every other top-level type, data sync included, reads straight from the
                // database.
                pkReader = new PkForwardDbReader(this.configuration, prePk);
                pkWriter = new PkForwardWriter(this.configuration, mp);
            }
        } else {
            // With a plugin the pk table is truncated and refilled from the start, so prePk and
            // any stored resume point are not used.
            SqlBuilder delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/");
            delSqlBuilder.append("/*XDB:NO_SHARDING*/");
            delSqlBuilder.append("truncate table ").append(ArchiveName.of(this.configuration.getMainTable()).getArchivePkmTable(this.configuration.getConfigEntity().getSuffix()));
            ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getFromRoute(), delSqlBuilder);
            pkReader = new PkForwardPluginReader(this.configuration);
            pkWriter = new PkForwardWriter(this.configuration, mp);
        }

        Communication runnerCommunication = new Communication();

        TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, this.configuration, runnerCommunication, taskNodeEnum.getKey());
        pkGroupExecutor.doStart();

        // On failure the full stack trace is logged, published to the task log and rethrown, so no
        // split or cascade tasks are written for this run.
        if (runnerCommunication.getState() == State.FAILED) {

            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));

            String error = MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    this.taskEntity.getEntitynumber(), this.taskEntity.getId(), sw.toString());

            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(this.taskEntity.getId(), this.taskEntity.getEntitynumber(), error, this.getProgressType());

            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }

        ArchiveName mainTN = ArchiveName.of(this.configuration.getMainTable());
        String mainMvTable = mainTN.getArchivePkmTable(this.configuration.getConfigEntity().getSuffix());
        // 数据入队列结束后，开始更新并处理findex
        StringBuilder sql = new StringBuilder();

        // Copies findex from the pk table for each fid, or keeps this task's shard for a fid missing
        // there; split pages are built per findex below.
        if (this.configuration.isXdb() && ArchiveTaskTypeEnum.UNARCHIVE != this.taskEntity.getTasktype()) {
            //逆向归档，跳过执行pk mode的update
            String pkTable = TableName.of(this.configuration.getMainTable()).getPKTable();
            sql.append("update ").append(mainMvTable)
                    .append(" t1 set findex = coalesce((select t2.findex from ").append(pkTable).append(" t2 where t1.fid = t2.fpk), ?)");
            // Runs on the source route, which holds the pk table; for unarchive or without xdb,
            // findex is left untouched here.
            DB.execute(this.configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), false, true), new Object[] {this.taskEntity.getIndex()});
        }

        // Each distinct findex is paged on its own, so no split page mixes pks of two findex
        // values.
        List<Long> indexList = getPkIndexs(mainMvTable);

        List<SplitInfo> splitAllList = new ArrayList<>(10);
        for (Long index : indexList) {
            List<SplitInfo> splitList = split(mainMvTable, index);
            splitAllList.addAll(splitList);
        }

        // Old split tasks are replaced only when new pages exist; an empty pk table leaves earlier
        // split rows untouched.
        if (splitAllList.size() > 0) {
            ArchiveSplitTaskRepository.get().deleteSplitTask(this.taskEntity.getId());
            ArchiveSplitTaskRepository.get().insertSplitTask(this.taskEntity.getId(), this.taskEntity.getEntitynumber(),
                    ArchiveTaskNodeEnum.PKINSERT, splitAllList);
        }

        // 生成级联的存档任务
        if (!mp.isCurStepExecuted() && this.configuration.getChildCascadeConfigs() != null && (ArchiveTaskTypeEnum.ARCHIVE == this.taskEntity.getTasktype() || ArchiveTaskTypeEnum.UNARCHIVE == this.taskEntity.getTasktype())) {

            // The count returned by insertCascadeTask is stored as this task's barriercount, and
            // BarrierService holds the task while that count is above zero. Children get this
            // task's id as root when its config is the cascade root, else its inherited root id.
            if (splitAllList.size() > 0 && this.configuration.getChildCascadeConfigs().size() > 0) {
                int barrierCount = ArchiveTaskRepository.get().insertCascadeTask(this.configuration.isCascadeConfigRoot() ? this.taskEntity.getId() : this.taskEntity.getRootid(),
                        this.taskEntity, this.configuration);
                //记录自身需等待的收敛任务的个数
                ArchiveTaskRepository.get().updateBarriercount(this.taskEntity.getId(), barrierCount);
            }
            // Set even when nothing was inserted, so a rerun of this step never inserts cascade
            // tasks a second time.
            mp.setCurStepExecuted(true);
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "Data filter complete"));
        // Clearing toPk leaves no stale resume position for a later run.
        mp.setToPk(null);// mp清空pk记录
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
                this.taskEntity.getEntitynumber(), this.taskEntity.getId()));

        return false;
    }

    /**
     * Lists the distinct findex values in the pk table; a null findex would come back as 0 from
     * getLong.
     */
    private List<Long> getPkIndexs(String mainMvTable) {
        StringBuilder pkQuerySql = new StringBuilder(256).append("SELECT DISTINCT(findex) FINDEX FROM ").append(mainMvTable);

        return DB.query(this.configuration.getFromRoute(), pkQuerySql.toString(), rs -> {
            List<Long> ret = new ArrayList<>(8);
            while(rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    /**
     * Cuts the pks of one findex into pages ordered by fid, each holding its page number, size and
     * a head/tail pk pair; an index with no pks gives an empty list.
     */
    private List<SplitInfo> split(String mainMvTable, Long index) {
        StringBuilder sql = new StringBuilder("select count(*) from ").append(mainMvTable).append(" where findex =?");
        long pkCount = DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });

        int splitPageSize = ArchiveConstant.SPLIT_PAGE_SIZE;// 每个分组的PK数
        long pageSize = 0L;
        long lastPageSize = 0L;
        int count = 0;

        // Example with a page size of 1000: 2500 pks give count 2 + 1 = 3; 800 pks give one page
        // of 800; 0 pks give no pages.
        if (pkCount > splitPageSize) {
            pageSize = splitPageSize;
            count = (int) (pkCount / pageSize) + ((pkCount % pageSize) > 0 ? 1 : 0);
        } else {
            if (pkCount > 0L) {
                pageSize = pkCount;
                count = 1;
            } else {
                count = 0;
            }
        }

        List<SplitInfo> splitList = new ArrayList<>(count);
        if (count > 0) {
            // The last page takes the remainder, or a full page when it divides evenly: 2500 gives
            // 500, 3000 gives 1000. Reached only with count > 0, so pageSize is never 0 in the
            // modulo.
            lastPageSize = (pkCount % pageSize) > 0 ? (pkCount % pageSize) : pageSize;

            sql.setLength(0);
            sql.append("select top 1 ")
                    .append(" fid from ").append(mainMvTable).append(" where findex =?")
                    .append(" order by fid asc ");

            // The smallest fid heads the first page, and the largest fid, fetched next, closes the
            // last page.
            Object firstPk = DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index},
                    rs -> {
                        if (rs.next()) {
                            return rs.getObject(1);
                        }
                        return 0L;
                    });

            sql.setLength(0);
            sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?")
                    .append(" order by fid desc ");
            Object endPk =  DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index},
                    rs -> {
                        if (rs.next()) {
                            return rs.getObject(1);
                        }
                        return 0L;
                    });

            // All pages are created up front so each query below can set the next page's head as
            // well as the current tail.
            for (int i = 0; i < count; i++) {
                SplitInfo splitInfo = new SplitInfo();
                splitList.add(splitInfo);

                splitInfo.setIndex(index);
                splitInfo.setPageNum(i + 1);

                PairPk pairPk = new PairPk();
                splitInfo.setPairPk(pairPk);
            }

            // lastPk holds the head fid of the page being bounded and seeds each query's fid >=
            // condition.
            Object lastPk = firstPk;

            for (int i = 0; i < count; i++) {
                SplitInfo curInfo = splitList.get(i);

                if (i == 0) {
                    curInfo.getPairPk().setHeadPk(firstPk);
                }
                // The last page gets the remainder size and the overall largest fid, so no query
                // is run for it.
                if (i == count - 1) {
                    curInfo.setPageSize(lastPageSize);
                    curInfo.getPairPk().setTailPk(endPk);
                    break;
                } else {
                    curInfo.setPageSize(pageSize);
                }

                SplitInfo nextInfo = splitList.get(i + 1);

                sql.setLength(0);
                // Starting at the current head, the first row returned becomes this page's tail
                // and a later row the next page's head, which is returned as the next lastPk.
                sql.append("select top 2,").append(pageSize - 1).append(" fid from ").append(mainMvTable)
                        .append(" where findex = ? ").append(" and fid >= ? ").append(" order by fid asc ");
                lastPk = DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index, lastPk},
                        rs -> {
                            int size = 0;
                            Object temp = 0;

                            while (rs.next()) {
                                Object value = rs.getObject(1);
                                if (size == 0) {// 给curInfo的tailPk赋值
                                    curInfo.getPairPk().setTailPk(value);
                                } else {// 给nextInfo的headPk赋值
                                    nextInfo.getPairPk().setHeadPk(value);
                                    // 设置上一个值为下一行的值
                                    temp = value;
                                }
                                size++;
                            }
                            return temp;
                        });
            }
        }


        return splitList;
    }

    /**
     * The parent counts as complete once its node is none of TASKSTART, TBSTRUCTCHK or PKINSERT;
     * it is reloaded on each call.
     */
    private boolean isParentComplete() {
        ArchiveTaskEntity archiveTaskEntity = ArchiveTaskRepository.get().loadTask(this.taskEntity.getParentid());
        if (archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.TASKSTART &&
                archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.TBSTRUCTCHK &&
                archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.PKINSERT) {
            return true;
        }
        return false;
    }
}
