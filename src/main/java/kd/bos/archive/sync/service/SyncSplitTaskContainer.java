/*
 * Runs one split subtask through a chain of three services: pk generation, cross move, then temp
 * cleanup. The services are linked with setNext and started from the first one with archive(). Any
 * Throwable from the chain is caught and logged with its stack trace. It is also published to the
 * parent task's log, and the subtask's status is moved to FAILED. Nothing is rethrown, so the
 * caller learns of the failure only through the stored subtask status.
 */
package kd.bos.archive.sync.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.sync.service.split.SyncSplitCrossMoveService;
import kd.bos.archive.sync.service.split.SyncSplitPkInsertService;
import kd.bos.archive.sync.service.split.SyncSplitTempCleanService;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;

/**
 * 同步拆分子任务处理排序类
 */
public class SyncSplitTaskContainer {

    private final ArchiveSplitTaskEntity splitTaskEntity;
    private final WriterConfiguration configuration;

    public SyncSplitTaskContainer(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
    }

    public void start() {
        try {
            // 生成pk
            SplitTaskServiceAbst syncSplitPkInsertService = new SyncSplitPkInsertService(splitTaskEntity, configuration);
            // 搬迁数据
            SplitTaskServiceAbst syncSplitCrossMoveService = new SyncSplitCrossMoveService(splitTaskEntity, configuration);
            // 清除临时表
            SplitTaskServiceAbst syncSplitTempCleanService = new SyncSplitTempCleanService(splitTaskEntity, configuration);

            // archive is called only on the first service. The later two are reached only through
            // the links set here, so these links must be set before the call.
            syncSplitPkInsertService.setNext(syncSplitCrossMoveService);
            syncSplitCrossMoveService.setNext(syncSplitTempCleanService);
            syncSplitPkInsertService.archive();
        } catch (Throwable e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format(
                "ArchiveTaskHandler SyncSplitTaskContainer error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), sw.toString());
            ArchiveUtil.logError(error, e);
            // The status is reloaded because the entity held here was loaded before
            // SyncDataProcessService marked it executing, so its in-memory status may be stale.
            ArchiveSplitTaskEntity curTaskEntity =
                ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());

            // The FAILED transition starts from the reloaded status: UNEXECUTED when the subtask
            // is still in that state, and EXECUTING in every other case.
            if (ArchiveTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
                ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(),
                    ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.FAILED);
            } else {
                // 再置为失败
                ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(),
                    ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
            }
            // The log goes under the parent task id taken from the configuration, not the subtask
            // id, with type MOVINGHANDLER.
            ArchiveLogPublish.get().publishLog(configuration.getTaskEntity().getId(),
                splitTaskEntity.getEntitynumber(), error, "MOVINGHANDLER");
        }
    }
}
