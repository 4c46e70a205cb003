/*
 * Base class for one link in a chain of main-task steps, with the same pattern as the split chain:
 * reload, run doArchive only on a node match, advance on false, then always call the next link.
 * The switch to the next node goes through ArchiveUtil.newThreadAndCall, inside a transaction
 * handle from TX.requiresNew. That switch also resets this node's progress and, for a child task
 * entering CASCADEBARRIER, decrements the parent's barrier count. At the chain end, a barrier node
 * updates the cascade, while any other node sets TASKEND and success. Both endings then submit a
 * change task for the entity three times on a one-off background job.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.threads.ThreadPools;

public abstract class TaskServiceAbst implements IArchiveTask, ArchiveLogable {
    protected ArchiveTaskEntity taskEntity;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    /**
     * Unlike the split chain's progress, this one is not flagged as split.
     */
    public MainTaskProgress mp;

    private TaskServiceAbst next;

    public TaskServiceAbst getNext() {
        return next;
    }

    public void setNext(TaskServiceAbst next) {
        this.next = next;
    }

    public TaskServiceAbst(ArchiveTaskEntity taskEntity, ArchiveTaskNodeEnum taskNodeEnum) {
        this.taskEntity = taskEntity;
        this.taskNodeEnum = taskNodeEnum;
    }

    @Override
    public void archive() throws Exception {
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog())
            log.info(MessageFormat.format("ArchiveTaskHandler TaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
        // 初始化参数
        flushTaskEntity();
        if (this.taskEntity.getTasknode() == this.taskNodeEnum) {
            archiveInit();
            if (!doArchive()) {
                try {
                    if (this.getNext() != null) {
                        ArchiveUtil.newThreadAndCall(true,() -> {
                            // Try-with-resources closes the transaction handle whether the switch
                            // succeeds or throws.
                            try (TXHandle tx =TX.requiresNew("setNextTaskNode")) {
                                ArchiveTaskRepository.get().setNextTaskNode(this.taskEntity.getId(),
                                        this.taskEntity.getTasknode(), this.getNext().taskNodeEnum);

                                // A parentid of 0 is treated as having no parent, so only child
                                // tasks entering the barrier node lower their parent's count.
                                if(this.taskEntity.getParentid() != 0 && this.getNext().taskNodeEnum == ArchiveTaskNodeEnum.CASCADEBARRIER) {
                                    ArchiveTaskRepository.get().decrBarriercount(this.taskEntity.getParentid());
                                }
                                // The step-executed flag is cleared and the sharding index is set
                                // to -1 before storing, so the next node does not start from this
                                // node's progress.
                                mp.setCurStepExecuted(false);
                                mp.setMovingShardingIndex(-1L);
                                mp.store(false);
                            }
                            return null;
                        });
                    } else {
                        // A barrier node at the chain end calls updateCascade instead of moving to
                        // TASKEND and marking success.
                        if(ArchiveTaskNodeEnum.CASCADEBARRIER == this.taskNodeEnum){
                            ArchiveTaskRepository.get().updateCascade(this.taskEntity.getId());
                        } else {
                            ArchiveTaskRepository.get().setNextTaskNode(this.taskEntity.getId(),
                                    this.taskEntity.getTasknode(), ArchiveTaskNodeEnum.TASKEND);
                            ArchiveTaskRepository.get().updateSuccess(this.taskEntity.getId());
                        }
                        //任务执行完成后，发起数据源变更通知，提交3次
                        ThreadPools.executeOnce("submitChangeTask", () -> {
                                // Each of the three submissions is followed by a 21 second sleep,
                                // so the last one comes about 42 seconds after the first.
                                for (int i = 0; i < 3; i++) {
                                    ArchiveService.get().submitChangeTask(this.taskEntity.getEntitynumber());
                                    try {
                                        Thread.sleep(21 * 1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // The interrupt flag is restored and the loop stops, so no
                                        // further submissions are made.
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                        });
                    }
                    // A completed TASKSTART node publishes no log.
                    if(ArchiveTaskNodeEnum.TASKSTART == this.taskNodeEnum){
                        //开始任务节点不发送日志
                    } else {
                        ArchiveLogPublish.get().publishLog(this.taskEntity.getId(), this.taskEntity.getEntitynumber(),
                                this.taskEntity.getTasknode() + (BosRes.get("bos-archive", "ArchiveService_0", "Task Node Execution Completed")), this.getProgressType());
                    }
                } catch (Throwable e) {
                    // This reverses the node move when the switch had got that far, before the
                    // status goes from EXECUTING to FAILED.
                    if (this.getNext() != null) {
                        ArchiveTaskRepository.get().setNextTaskNode(this.taskEntity.getId(),
                                this.getNext().taskNodeEnum, this.taskEntity.getTasknode());
                    }

                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("TaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
                            this.getNext() != null ? this.getNext().taskNodeEnum : null, this.taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
                    log.error(error, e);
                    ArchiveTaskRepository.get().setNextTaskstatus(this.taskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
                    ArchiveLogPublish.get().publishLog(this.taskEntity.getId(), taskEntity.getEntitynumber(), error, "TASKSWITCHERROR");
                }
            }
        }
        // This runs whether or not this link ran its step, because the next link does its own node
        // check.
        if (this.getNext() != null) this.getNext().archive();
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog())
            log.info(MessageFormat.format("ArchiveTaskHandler TaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
    }

    protected void flushTaskEntity() throws SQLException {
        taskEntity = ArchiveTaskRepository.get().loadTask(this.taskEntity.getId());
        mp = MainTaskProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());
        mp.setProgressType(getProgressType());
    }

    protected abstract boolean doArchive() throws Exception;

    protected void archiveInit() throws SQLException {
    }

    public String getProgressType() {
        // For example, type ARCHIVE at node TASKSTART gives "ARCHIVE#TASKSTART", if both enums
        // print as their names.
        return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
    }
}
