/*
 * Runs one split sub-task, which cleans, moves within one database, or moves across databases, by
 * pairing a reader with a writer and handing them to a task-group executor. doWork first claims
 * the sub-task as executing, then resumes from the progress record's last primary key if it has
 * one, and stores progress text before and after the run. The reader, the writer and the resume
 * key are chosen from the sub-task type and the matching archive config; cross moves also need an
 * explicit column list built from the transfer table. The outcome is written to the sub-task
 * repository: success after a clean run, and failed on any throwable, which is then rethrown.
 */
package kd.bos.archive.task.service.db.split.move.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.split.CrossDataReader;
import kd.bos.archive.task.taskgroup.split.CrossDataWriter;
import kd.bos.archive.task.taskgroup.split.DataCleanWriter;
import kd.bos.archive.task.taskgroup.split.DataMoveWriter;
import kd.bos.archive.task.taskgroup.split.PkKeyTableReader;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * This class handle split task move work.
 *
 */
public class SplitMoveWork implements IWork,ArchiveLogable {

    /**
     * Source of the task id, index, sequence and entity number used in the table names, the log
     * lines and the reader and writer constructors.
     */
    protected ArchiveSplitTaskEntity splitTaskEntity;

    /**
     * Supplies the sub-task id, its type (which picks the CLEAN, CROSS or same-database branch)
     * and the mvtable used to find the archive config.
     */
    protected ArchiveSubTaskEntity subTaskEntity;

    protected DBConfiguration configuration;

    /**
     * Shared progress record: its toPk seeds the resume point, and it is passed to the writers,
     * which can update it while they run.
     */
    protected SubTaskProgress sp;

    /**
     * Last primary key already processed, copied from the progress record; null means the sub-task
     * starts from the beginning.
     */
    protected Object prePk = null;

    /**
     * The object contains infos about split task and sub task.
     * @param splitTaskEntity split task info
     * @param subTaskEntity sub task info
     * @param configuration db config
     * @param sp sub task progress
     */
    public SplitMoveWork(ArchiveSplitTaskEntity splitTaskEntity,ArchiveSubTaskEntity subTaskEntity, DBConfiguration configuration, SubTaskProgress sp) {
        this.splitTaskEntity = splitTaskEntity;
        this.subTaskEntity = subTaskEntity;
        this.configuration = configuration;
        this.sp = sp;
    }

    /**
     * Every path that returns yields false, so callers learn the outcome from the sub-task status
     * and from exceptions, not from the return value.
     */
    @Override
    public boolean doWork() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveWork begin,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
                subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));

        // An interrupted thread returns before the sub-task is marked executing, so its status is
        // left unchanged.
        if(Thread.currentThread().isInterrupted())
        {
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveWork interrupted,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
                    subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
            return false;
        }

        // The handle is opened in try-with-resources, so it is closed on every exit from the
        // block, including the early return and the exceptions.
        try (TXHandle tx = TX.notSupported("SplitMoveWork.doWork"))
        {
            // The claim must update at least one row; a count of zero means no sub-task row was
            // switched to executing, so the work is skipped without marking it failed or
            // successful.
            int c = ArchiveSubTaskRepository.get().updateSubTaskExecuting(subTaskEntity.getId());
            if (c <= 0) {
                ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveWork updateSubTaskExecuting error,entitynumber:{0}, taskType:{1},taskId:{2}, subTaskId:{3}",
                        subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
                return false;
            }

            boolean isContinue = false;
            // A non-null toPk means an earlier run stopped part-way; the same value becomes the
            // reader's starting key further down.
            if (sp.getToPk() != null) {
                prePk = sp.getToPk();
                isContinue = true;
            }

            if(isContinue){
                if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "DataCleanWork_0", "Data cleaning, continue cleaning, task table: {0}, lastIndex: {1}, lastPk: {2}", new Object[]{subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk}));
                }else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_0", "Cross-database migration, continue migration, mvtable: {0}, lastIndex: {1}, lastPk: {2}", new Object[]{subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk}));
                }else{
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_0", "Same database migration, continue migration, task table: {0}, lastIndex: {1}, lastPk: {2}", new Object[]{subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk}));
                }
            }else{
                if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "DataCleanWork_1", "Data cleaning, start cleaning, task table: {0}", new Object[]{subTaskEntity.getMvtable()}));
                }else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_1", "Cross-database migration, start migration, mvtable: {0}", new Object[]{subTaskEntity.getMvtable()}));
                }else{
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_1", "Same database migration, start migration, task list: {0}", new Object[]{subTaskEntity.getMvtable()}));
                }
            }
            // Stores the start or resume description before the long-running executor begins, so
            // it is visible while the data is moved.
            sp.store();

            ArchiveConfig config = getArchiveConfig();

            Reader pkReader;
            Writer pkWriter;
            boolean isCross = false;

            // CLEAN and same-database moves share the primary-key batch reader and differ only in
            // their writer; CROSS instead reads and writes whole rows using the column list.
            if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
                pkReader = new PkKeyTableReader(splitTaskEntity, configuration, config, prePk);//主键批次拆分
                pkWriter = new DataCleanWriter(splitTaskEntity, configuration, config, sp);
            }else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
                String pkField = config.getPrimaryKey();
                // The cross-database column list comes from the transfer table for this task's
                // sequence, not from the mvtable itself.
                String tranTable = ArchiveName.of(subTaskEntity.getMvtable()).getArchiveTranTable(splitTaskEntity.getSeq());
                String fieldsString = getColumns(tranTable, pkField);

                pkReader = new CrossDataReader(splitTaskEntity, configuration, config, fieldsString, prePk);
                pkWriter = new CrossDataWriter(splitTaskEntity, configuration, config, fieldsString, sp);
                // Cross writes are paged with the cross insert page size instead of the writer's
                // default buffer.
                pkWriter.setBufferSize(ArchiveConstant.CROSS_INSERT_PAGE_SIZE);
                isCross = true;
            } else {
                pkReader = new PkKeyTableReader(splitTaskEntity, configuration, config, prePk); //主键批次拆分
                pkWriter = new DataMoveWriter(splitTaskEntity, configuration, config, sp);
            }

            Communication runnerCommunication = new Communication();
            // The label "SPLIT#" plus the type key names this run here and is reused as the
            // category when a failure log is published.
            TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration, runnerCommunication, "SPLIT#"+subTaskEntity.getTasktype().getKey(), isCross);
            pkGroupExecutor.doStart();

            // The executor reports a failure through the shared Communication rather than by
            // throwing, so its state has to be checked after doStart returns.
            if(runnerCommunication.getState() == State.FAILED)
            {
                StringWriter sw = new StringWriter();
                runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format(
                        "ArchiveTaskHandler SplitMoveWork stateReturnFailed,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
                        splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId(), sw.toString());

                ArchiveUtil.logError(error,runnerCommunication.getThrowable());
                ArchiveLogPublish.get().publishLog(subTaskEntity.getId(),splitTaskEntity.getEntitynumber(),error,"SPLIT#"+subTaskEntity.getTasktype().getKey());
                // This throw is caught by the catch block below, which logs it again, marks the
                // sub-task failed and rethrows it.
                throw ExceptionUtil.asRuntimeException(sw.toString(),runnerCommunication.getThrowable());
            }

            if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
                sp.setProgressDesc_1(BosRes.get("bos-archive", "DataCleanWork_5", "Data cleaning, task table: {0}, cleaning completed", new Object[]{subTaskEntity.getMvtable()}));
            }else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
                sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_6", "Cross-database migration, mvtable: {0}, migration completed", new Object[]{subTaskEntity.getMvtable()}));
            }else{
                sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_6", "Same database migration, task table: {0}, migration completed", new Object[]{subTaskEntity.getMvtable()}));
            }

            // Clears the SQL text kept on the progress record and stores the completion
            // description.
            sp.setExecSql(null);
            sp.store();

        } catch (Throwable e) {

            // Any throwable from the claim, setup, executor or progress storage lands here: the
            // full stack trace is logged, the sub-task is set to failed, and the error is rethrown
            // as a runtime exception.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            String runtimeException = sw.toString();
            ArchiveUtil.logError(
                    MessageFormat.format(
                            "ArchiveTaskHandler SplitMoveWork error, entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
                            splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId(), runtimeException), e);
            ArchiveSubTaskRepository.get().setSubTaskFailedBySubTaskId(subTaskEntity.getId());
            throw ExceptionUtil.asRuntimeException(runtimeException,e);
        }

        // Reached only when the try block finishes without returning early or throwing.
        ArchiveSubTaskRepository.get().updateSubTaskSuccess(subTaskEntity.getId());

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveWork end,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}", subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
        return false;
    }

    /**
     * Returns the first config whose table equals the sub-task's mvtable, ignoring case; a
     * sub-task with no matching config fails with a RuntimeException, which doWork turns into a
     * failed sub-task.
     */
    private ArchiveConfig getArchiveConfig() {
        //数据迁移配置
        for (ArchiveConfig config : configuration.getConfigs()) {
            if (config.getTable().equalsIgnoreCase(subTaskEntity.getMvtable())) {
                return config;
            }
        }
        throw new RuntimeException(subTaskEntity.getMvtable() + ":ArchiveConfigruntime is null.");
    }

    /**
     * Builds a comma-separated column list with the primary key moved to the front, for example
     * columns a, id, b with key id give "a,b" and then "id,a,b".
     */
    private String getColumns(String table, String pkField) throws SQLException {
        //临时表字段
        List<Column> columnList = TableManager.get().getColumns(configuration.getFromRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase(pkField)) {
                // When the key is the last column, the comma left by the previous column is
                // removed, for example a, id gives "a," trimmed to "a" and then "id,a".
                if (i == n - 1 && columnStr.length() > 0) {
                    columnStr.setLength(columnStr.length() - 1); //去除最后一个逗号
                }
                continue;
            }

            columnStr.append(columnList.get(i).getColumnName());
            if (i != n - 1) {
                columnStr.append(',');
            }
        }
        // The key is prepended even when it was not found among the table's columns.
        columnStr.insert(0, pkField + ','); //字段前面带个主键

        return columnStr.toString();
    }
}
