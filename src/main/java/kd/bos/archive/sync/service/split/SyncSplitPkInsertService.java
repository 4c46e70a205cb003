/*
 * Runs the primary-key insert step of one split archive task. archiveInit first makes sure a
 * per-sequence table exists for every sort-key config. doArchive then runs a reader/writer task
 * group that fills those tables, and resumes from the progress object's stored pk when sharding
 * was interrupted. The inherited progress object mp is stored before the group starts and again
 * after it ends. A failed group is logged, published and rethrown, which leaves the stored resume
 * pk in place.
 */
package kd.bos.archive.sync.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.sync.service.taskgroup.split.SyncPkSplitDbReader;
import kd.bos.archive.sync.service.taskgroup.split.SyncPkSplitWriter;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * @Description 同步归档-分库-主键生成
 */
public class SyncSplitPkInsertService extends SplitTaskServiceAbst {

    /**
     * Supplies the route, the sort-key configs and the main config, and is handed as-is to the
     * reader, the writer and the executor.
     */
    private WriterConfiguration configuration;

    public SyncSplitPkInsertService(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
    }

    /**
     * Every sort-key config gets a table on the configured route, named by its pkm-table name for
     * this task's seq. A table is created only if that name is not already present, so re-running
     * init after a retry does not recreate existing tables.
     */
    @Override
    protected void archiveInit() throws SQLException {
        super.archiveInit();
        for(ArchiveConfig archiveConfig : configuration.getSortKey()){
            // Reference comparison: only the exact instance returned by getMainArchiveConfig is
            // flagged as main, not an equal copy.
            boolean isMain = (archiveConfig == configuration.getMainArchiveConfig());
            boolean isExist = TableManager.get().existTable(configuration.getRoute(), ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq()));
            if (!isExist) {
                TableManager.get().createTranMvTable(configuration.getRoute(), archiveConfig.getTable(), isMain, splitTaskEntity.getSeq(), getPkTypeEnum());
            }
        }
    }

    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitPkInsertService doArchive begin,entitynumber:{0}, splitTaskId:{1}", 
                splitTaskEntity.getEntitynumber(),
                splitTaskEntity.getId()));
        // Stays null on a first run. When continuing, the last stored pk is handed to the reader
        // so the run picks up from the interruption point.
        Object prePk = null;
        if (mp.isContinueSharding()) {
            prePk = mp.getToPk();
            mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_0","Continue data filtering, interrupt location pk:{0}", prePk));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_1","Start to data filter, first time execute..."));
        }
        // Persists the start or resume description before the long-running group begins, so it is
        // visible while the step runs.
        mp.store();

        Reader pkReader = new SyncPkSplitDbReader(splitTaskEntity, this.configuration,prePk);
        Writer pkWriter = new SyncPkSplitWriter(splitTaskEntity, this.configuration, mp);
        Communication runnerCommunication = new Communication();
        // The group is labelled "SPLIT#" plus this node's key. doStart returns only after the
        // group finishes, and its outcome is then read from runnerCommunication.
        TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration, runnerCommunication, "SPLIT#"+taskNodeEnum.getKey());
        pkGroupExecutor.doStart();

        // The full stack trace text goes into the log line, the published task log and the
        // rethrown exception message. Because of the throw, the resume pk below is not cleared.
        if (runnerCommunication.getState() == State.FAILED) {
            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveTaskHandler SyncSplitPkInsertService doArchive stateReturnFailed error,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    splitTaskEntity.getEntitynumber(),
                    splitTaskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_3","Data filter complete"));
        // Clears the resume pk once filtering completes, so the stored progress no longer points
        // at an interruption position.
        mp.setToPk(null);
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}", 
                splitTaskEntity.getEntitynumber(),
                splitTaskEntity.getId()));

        // Every successful run returns false.
        return false;
    }
}
