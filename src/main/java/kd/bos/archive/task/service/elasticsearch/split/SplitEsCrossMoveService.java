/*
 * Runs the cross-cluster move step of a split archive task for Elasticsearch, copying documents
 * through a reader and writer pair that a TaskGroupExecutor drives. The progress object mp carries
 * the last key between runs: a stored key marks a resumed move and is handed to the reader, while
 * success clears it and stores the progress. Failures reported through the shared Communication
 * object are logged, published to the archive log and rethrown.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.elasticsearch.EsCrossDataReader;
import kd.bos.archive.task.taskgroup.elasticsearch.EsCrossDataWriter;
import kd.bos.bundle.BosRes;

public class SplitEsCrossMoveService extends SplitTaskServiceAbst {

    /**
     * Passed to the reader, the writer and the executor, and used to derive the index name.
     */
    private ESConfiguration configuration;

    public SplitEsCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService doArchive begin,entitynumber:{0}, splitTaskId:{1}",
                  splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        // false selects the source index name rather than the archive one; here it appears only in
        // progress text.
        String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);

        boolean isContinue = false;
        Object prePk = null;

        // A non-null toPk left by an earlier run means the move stopped partway, so that key
        // becomes the reader's starting value and is shown in the progress text.
        if (mp.getToPk() != null) {
            prePk = mp.getToPk();
            isContinue = true;
        }

        if (isContinue) {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsCrossMoveService_0",
                    "ES archive dump, continue migration, index: {0}, lastPk: {1}", new Object[] { indexName, prePk }));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsCrossMoveService_1",
                    "ES archive dump, start migration, index: {0}", new Object[] { indexName }));
        }

        Reader pkReader = new EsCrossDataReader(splitTaskEntity, configuration, prePk);
        Writer pkWriter = new EsCrossDataWriter(splitTaskEntity, configuration, mp);
        // Writes are grouped into batches sized by the ES_CROSS_INSERT_PAGE_SIZE constant.
        pkWriter.setBufferSize(ArchiveConstant.ES_CROSS_INSERT_PAGE_SIZE);

        // Shared with the executor, which reports the final state of the run and any throwable
        // through it.
        Communication runnerCommunication = new Communication();

        // The node key with the SPLIT# prefix names the group and is reused as the log type on
        // failure.
        TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, this.configuration,
                runnerCommunication,  "SPLIT#" + splitTaskEntity.getTasknode().getKey(), true);
        pkGroupExecutor.doStart();

        // The state is read once doStart returns. On failure the full stack trace goes into the
        // log, the published archive log and the message of the thrown exception, and the original
        // throwable is passed along with it.
        if (runnerCommunication.getState() == State.FAILED) {
            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
                    error, "SPLIT#" + splitTaskEntity.getTasknode().getKey());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsCrossMoveService_2",
                "ES archive dump, index: {0}, migration complete", new Object[] { indexName }));
        // The key is cleared before storing, so the next run starts from the beginning instead of
        // resuming.
        mp.setToPk(null);
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService doArchive  end,entitynumber:{0}, taskId:{1}"
                , splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        return false;
    }
}
