/*
 * Prepares one pk table per sort-key table for this split sequence, then runs a reader/writer task
 * group that filters the split's primary keys into those tables. When sharding is resumed, the
 * reader starts from the stored interruption pk; otherwise it starts from the beginning. The
 * shared progress object mp is stored before the run and again after success, when its resume
 * point is cleared. A failed run is logged, published to the archive log and rethrown, and a
 * finished run returns false.
 */
package kd.bos.archive.task.service.db.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkSplitDbReader;
import kd.bos.archive.task.taskgroup.pk.PkSplitWriter;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitPkInsertService extends SplitTaskServiceAbst {

    private DBConfiguration configuration;

    public SplitPkInsertService(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
    }

    @Override
    protected void archiveInit() throws SQLException {
        // The parent initialisation runs before any table checks.
        super.archiveInit();
        // A table is created only when absent, so a rerun of this step reuses pk tables left by an
        // earlier run.
        for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
            // This is a reference comparison against the main config, and the result is passed to
            // createTranMvTable.
            boolean isMain = archiveConfig == configuration.getMainArchiveConfig();
            boolean isExist = TableManager.get().existTable(configuration.getFromRoute(),
                    ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq()));
            if (!isExist) {
                TableManager.get().createTranMvTable(configuration.getFromRoute(), archiveConfig.getTable(), isMain,
                		splitTaskEntity.getSeq(),getPkTypeEnum());
            }
        }
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitPkInsertService doArchive begin,entitynumber:{0}, splitTaskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        // A null prePk makes PkSplitDbReader start from the first key; a continued shard passes
        // the toPk stored by the interrupted run.
        Object prePk = null;
        if (mp.isContinueSharding()) {
            prePk = mp.getToPk();
            mp.setProgressDesc_1(
                    BosRes.get("bos-archive", "ArchivePkInsertService_0", "Continue data filtering, interrupt location pk:{0}", prePk));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "Start to data filter, first time execute..."));
        }
        // The progress description is persisted before the long-running task group starts.
        mp.store();
        Reader pkReader = new PkSplitDbReader(splitTaskEntity, configuration, prePk);
        // Only the writer receives mp, so progress written during the run goes through it.
        Writer pkWriter = new PkSplitWriter(splitTaskEntity, configuration, mp);
        Communication runnerCommunication = new Communication();
        // Reader, writer and the outcome holder are joined into one group named, for example,
        // "SPLIT#" plus this node's key.
        TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration,
                runnerCommunication, "SPLIT#" + taskNodeEnum.getKey());
        pkGroupExecutor.doStart();

        // The result is read from the shared Communication object after doStart returns, not from
        // an exception thrown by doStart.
        if (runnerCommunication.getState() == State.FAILED) {
            StringWriter sw = new StringWriter();
            // The stack trace is rendered to text so that the log line, the published log and the
            // rethrown exception all carry it.
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format(
                    "ArchiveTaskHandler SplitPkInsertService doArchive stateReturnFailed error,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error,
                    getProgressType());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }
        mp.setProgressDesc_1( BosRes.get("bos-archive", "ArchivePkInsertService_3", "Data filter complete"));
        // Clearing toPk drops the resume point once filtering has completed.
        mp.setToPk(null);
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        return false;

    }

}
