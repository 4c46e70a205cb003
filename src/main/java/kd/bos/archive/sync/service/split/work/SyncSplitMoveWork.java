/*
 * Migrates the rows of one subtask's table inside a split sync archive task. doWork first marks
 * the subtask executing, then finds the table's archive config and its key config and builds a
 * column list with the primary key first. It passes these to a cross-data reader/writer task
 * group, resuming from the progress object's stored pk if there is one. Any failure inside that
 * block marks the subtask failed and is rethrown. The subtask is marked successful only when the
 * block completes normally.
 */
package kd.bos.archive.sync.service.split.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.sync.service.taskgroup.split.SyncCrossDataReader;
import kd.bos.archive.sync.service.taskgroup.split.SyncCrossDataWriter;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.db.split.move.work.IWork;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 *@Description    分库同步归档-迁移历史数据
 **/
public class SyncSplitMoveWork implements IWork,ArchiveLogable {
    /**
     * Supplies the task id, entity number and index used in logs and progress text, and is passed
     * to the reader and writer.
     */
    protected ArchiveSplitTaskEntity splitTaskEntity;
    /**
     * Its mvtable selects which archive config is migrated, and its id keys every subtask status
     * update.
     */
    protected ArchiveSubTaskEntity subTaskEntity;
    protected WriterConfiguration configuration;
    /**
     * Progress record for this subtask. Its toPk gives the resume point, and it is handed to the
     * writer.
     */
    protected SubTaskProgress sp;
    //增量pk
    protected Object prePk = null;

    public SyncSplitMoveWork(ArchiveSplitTaskEntity splitTaskEntity,
                        ArchiveSubTaskEntity subTaskEntity,
                        WriterConfiguration configuration,
                        SubTaskProgress sp) {

        this.splitTaskEntity = splitTaskEntity;
        this.subTaskEntity = subTaskEntity;
        this.configuration = configuration;
        this.sp = sp;
    }

    /**
     * Returns false on every path that does not throw. Both early returns skip the success update,
     * so the subtask's state is not set to success or failed on those paths.
     */
    @Override
    public boolean doWork() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork begin,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}", 
                subTaskEntity.getEntitynumber(), 
                subTaskEntity.getTasktype().getKey(), 
                splitTaskEntity.getId(),
                subTaskEntity.getId()));
        // An interrupted thread returns before the subtask is marked executing, so nothing in the
        // repository changes.
        if(Thread.currentThread().isInterrupted()){
            //当前线程运行状态检测为中断状态,立即返回
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork interrupted,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}", 
                    subTaskEntity.getEntitynumber(), 
                    subTaskEntity.getTasktype().getKey(),
                    splitTaskEntity.getId(), 
                    subTaskEntity.getId()));
            return false;
        }
        // The handle is opened with TX.notSupported and closed by try-with-resources on every
        // exit, including the early return and throws.
        try (TXHandle tx = TX.notSupported("SyncSplitMoveWork.doWork")) {
            int c = ArchiveSubTaskRepository.get().updateSubTaskExecuting(subTaskEntity.getId());
            // Zero updated rows means the subtask could not be switched to executing. The method
            // then only logs and returns, without marking the subtask failed.
            if(c <= 0){
                ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork updateSubTaskExecuting error,entitynumber:{0}, taskType:{1},taskId:{2}, subTaskId:{3}", 
                        subTaskEntity.getEntitynumber(), 
                        subTaskEntity.getTasktype().getKey(),
                        splitTaskEntity.getId(), 
                        subTaskEntity.getId()));
                return false;
            }
            //检查任务重试后是否要继续执行
            boolean isContinue = false;
            // A non-null stored toPk marks this as a resumed run, and that pk becomes the reader's
            // starting point.
            if (sp.getToPk() != null) {
                this.prePk = sp.getToPk();
                isContinue = true;
            }
            if (isContinue) {
                sp.setProgressDesc_1(BosRes.get("bos-archive","SyncSplitMoveWork_0","Synchronous migration, continue migration, mvtable: {0} , lastIndex: {1} , lastPk: {2}", 
                        subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));
            } else {
                sp.setProgressDesc_1(BosRes.get("bos-archive","SyncCrossMoveWork_1","Sync migrations, start migrations, mvtable: {0}", subTaskEntity.getMvtable()));
            }

            sp.store();

            ArchiveConfig config = getArchiveConfig();
            ArchiveConfig keyConfig = getKeyArchiveConfig(config);
            String pkField = config.getPrimaryKey();
            String oriTable = config.getTable();
            // On xdb the columns are read from the prototype table name of the original table;
            // otherwise the original table is used.
            String tranTable = configuration.isXdb() ? TableName.of(oriTable).getPrototypeTable() : oriTable;
            String fieldsString = getColumns(tranTable, pkField);
            
            // The reader gets both the table's config and its key config. For lang, group or lk
            // child tables these differ, because the key config is the parent.
            Reader pkReader = new SyncCrossDataReader(splitTaskEntity, this.configuration,config, keyConfig, fieldsString, this.prePk);
            Writer pkWriter = new SyncCrossDataWriter(splitTaskEntity, this.configuration,config, fieldsString, sp);
            pkWriter.setBufferSize(ArchiveConstant.CROSS_INSERT_PAGE_SIZE);
            Communication runnerCommunication = new Communication();
            TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration, runnerCommunication, "SPLIT#"+subTaskEntity.getTasktype().getKey(), true);
            pkGroupExecutor.doStart();

            // This throw is caught by the catch below. So a failed group is logged twice, the
            // subtask is marked failed, and the error is wrapped once more before it leaves the
            // method.
            if (runnerCommunication.getState() == State.FAILED) {
                StringWriter sw = new StringWriter();
                runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork stateReturnFailed,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
                        splitTaskEntity.getEntitynumber(),
                        subTaskEntity.getTasktype().getKey(),
                        splitTaskEntity.getId(), subTaskEntity.getId(), sw.toString());
                ArchiveUtil.logError(error, runnerCommunication.getThrowable());
                ArchiveLogPublish.get().publishLog(subTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, "SPLIT#"+subTaskEntity.getTasktype().getKey());
                throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
            }

            sp.setProgressDesc_1(BosRes.get("bos-archive","SyncCrossMoveWork_6","Synchronous migration, mvtable: {0} , migration complete", subTaskEntity.getMvtable()));
            // Clears the stored exec SQL once migration finishes.
            sp.setExecSql(null);
            sp.store();

        } catch (Throwable e) {
            // Any Throwable from the block, including the failed-group exception, marks the
            // subtask failed and propagates as a runtime exception.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String runtimeException = sw.toString();
            ArchiveUtil.logError(MessageFormat.format("ArchiveTaskHandler SplitMoveWork error, entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}", 
                    splitTaskEntity.getEntitynumber(), 
                    subTaskEntity.getTasktype().getKey(), 
                    splitTaskEntity.getId(), 
                    subTaskEntity.getId(), 
                    runtimeException), e);
            ArchiveSubTaskRepository.get().setSubTaskFailedBySubTaskId(subTaskEntity.getId());
            throw ExceptionUtil.asRuntimeException(runtimeException, e);
        }
        // Runs only when the try block completes without returning early or throwing.
        ArchiveSubTaskRepository.get().updateSubTaskSuccess(subTaskEntity.getId());
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork end,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}", 
                subTaskEntity.getEntitynumber(), 
                subTaskEntity.getTasktype().getKey(), 
                splitTaskEntity.getId(), 
                subTaskEntity.getId()));
        return false;
    }

    /**
     * Returns the first config whose table equals the subtask's mvtable, ignoring case, and throws
     * if none matches.
     */
    private ArchiveConfig getArchiveConfig(){
        for(ArchiveConfig config : configuration.getConfigs()){
            if(config.getTable().equalsIgnoreCase(subTaskEntity.getMvtable())){
                return config;
            }
        }
        throw new RuntimeException(subTaskEntity.getMvtable() + ":ArchiveConfigruntime is null.");
    }

    /**
     * Lang, group and lk configs are cast to ChildrenArchiveConfig and replaced by their parent;
     * any other config is its own key config.
     */
    private ArchiveConfig getKeyArchiveConfig(ArchiveConfig config){
        if(ArchiveConfigUtil.isLangOrGroupTableDBConfig(config) || ArchiveConfigUtil.isLkTableDBConfig(config)){
            return ((ChildrenArchiveConfig)config).getParent();
        }
        return config;
    }

    /**
     * The primary key is matched ignoring case. Example with columns [a, id, b] and pk "id": the
     * loop builds "a," then skips id, then adds "b" with no comma because it is the last column.
     * That gives "a,b", and the final result is "id,a,b".
     */
    private String getColumns(String table, String pkField) throws SQLException {
        List<Column> columnList = TableManager.get().getColumns(configuration.getRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            final String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase(pkField)) {
                // 主键为最后一列时去掉末尾多余的逗号
                if (i == n - 1 && columnStr.length() > 0) {
                    columnStr.setLength(columnStr.length() - 1);
                }
            } else {
                columnStr.append(columnList.get(i).getColumnName());
                if (i != n - 1) {
                    columnStr.append(',');
                }
            }
        }
        // 在最前面添加 PK字段
        columnStr.insert(0, pkField + ',');
        return columnStr.toString();
    }
}
