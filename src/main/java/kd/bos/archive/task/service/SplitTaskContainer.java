/*
 * Builds a chain of split-task steps for one split task and runs it from its head, with the links
 * picked by the parent task's type. Archive and unarchive tasks run key insert, data move, cross
 * move and barrier, or only data clean then temp clean when the parent task is already at the
 * DATACLEAN node. Data sync runs five steps with no barrier, and data clean runs key insert, data
 * clean and temp clean. Any throwable is logged, the split task is moved to FAILED and the error
 * is published under the parent task id.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ArchiveException;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.db.split.SplitPkInsertService;
import kd.bos.archive.task.service.db.split.SplitTempCleanService;
import kd.bos.archive.task.service.db.split.move.SplitBarrierService;
import kd.bos.archive.task.service.db.split.move.SplitCrossMoveService;
import kd.bos.archive.task.service.db.split.move.SplitDataCleanService;
import kd.bos.archive.task.service.db.split.move.SplitDataMoveService;

public class SplitTaskContainer {
    private final ArchiveSplitTaskEntity splitTaskEntity;
    private final BaseConfiguration configuration;

    public SplitTaskContainer(ArchiveSplitTaskEntity splitTaskEntity, BaseConfiguration configuration) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
    }

    public void start() {
        try {
            // Each service is built on every start, even the ones this task type leaves out of the
            // chain. A configuration that is not a DBConfiguration makes these casts throw, and
            // the catch below then marks the split task FAILED.
            SplitTaskServiceAbst splitPkInsertService = new SplitPkInsertService(splitTaskEntity, (DBConfiguration) configuration);
            SplitTaskServiceAbst splitDataMoveService = new SplitDataMoveService(splitTaskEntity, (DBConfiguration) configuration);
            SplitTaskServiceAbst splitCrossMoveService = new SplitCrossMoveService(splitTaskEntity, (DBConfiguration) configuration);
            SplitTaskServiceAbst splitDataCleanService = new SplitDataCleanService(splitTaskEntity, (DBConfiguration) configuration);
            SplitTaskServiceAbst splitTempCleanService = new SplitTempCleanService(splitTaskEntity, (DBConfiguration) configuration);
            SplitTaskServiceAbst splitBarrierService = new SplitBarrierService(splitTaskEntity);
            if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE || configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
                // The parent task is reloaded so the decision uses its stored node, not the
                // possibly stale entity held by the configuration.
                ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadTask(this.configuration.getTaskEntity().getId());
                if (curTaskEntity.getTasknode() == ArchiveTaskNodeEnum.DATACLEAN) {
                    splitDataCleanService.setNext(splitTempCleanService);
                    //跳过第一个数据插入和最后一个障碍步骤
                    splitDataCleanService.archive();
                } else {
                    // Each link runs its step only when the split task's stored node equals its
                    // own node, so entering at the head lets a resumed task skip the links whose
                    // nodes are already done.
                    splitPkInsertService.setNext(splitDataMoveService);
                    splitDataMoveService.setNext(splitCrossMoveService);
                    splitCrossMoveService.setNext(splitBarrierService);
                    splitPkInsertService.archive();
                }
            } else if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATASYNC) {
                splitPkInsertService.setNext(splitDataMoveService);
                splitDataMoveService.setNext(splitDataCleanService);
                splitDataCleanService.setNext(splitCrossMoveService);
                splitCrossMoveService.setNext(splitTempCleanService);
                splitPkInsertService.archive();
            } else if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
                splitPkInsertService.setNext(splitDataCleanService);
                splitDataCleanService.setNext(splitTempCleanService);
                splitPkInsertService.archive();
            } else {
                // An unknown task type ends up in the catch below, so the split task is marked
                // FAILED instead of being left unchanged.
                throw new ArchiveException("task type miss match");
            }

        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveTaskHandler SplitTaskContainer error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                    splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), sw.toString());
            ArchiveUtil.logError(error, e);
            // The split task is reloaded so the status passed as the expected current one matches
            // what is stored: UNEXECUTED if no step began, otherwise EXECUTING.
            ArchiveSplitTaskEntity curTaskEntity = ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());
            if (ArchiveTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
                ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(), ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.FAILED);
            } else {
                ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
            }
            // The log is published under the parent task id, while the message itself carries the
            // split task id.
            ArchiveLogPublish.get().publishLog(this.configuration.getTaskEntity().getId(), splitTaskEntity.getEntitynumber(), error, "MOVINGHANDLER");
        }
    }
}
