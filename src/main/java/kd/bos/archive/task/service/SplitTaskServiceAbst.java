/*
 * Base class for one link in a chain of split-task steps. archive() reloads the split task and
 * runs doArchive only when the stored node equals this link's node. When doArchive returns false,
 * it moves the stored node to the next link's node, or marks the split task successful at the end
 * of the chain. It then always calls the next link, so a chain entered at its head reaches
 * whichever link matches the stored node. A true result leaves the node unchanged, so later links
 * whose node differs do nothing.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.ORM;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public abstract class SplitTaskServiceAbst implements IArchiveTask, ArchiveLogable {
    /**
     * Replaced with a fresh copy from the repository by flushTaskEntity on every archive call.
     */
    protected ArchiveSplitTaskEntity splitTaskEntity;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    /**
     * Rebuilt on each flush from the reloaded task's id, entity number and progress sign.
     */
    public MainTaskProgress mp;

    private SplitTaskServiceAbst next;

    public SplitTaskServiceAbst getNext() {
        return next;
    }

    public void setNext(SplitTaskServiceAbst next) {
        this.next = next;
    }

    public SplitTaskServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum) {
        this.splitTaskEntity = splitTaskEntity;
        this.taskNodeEnum = taskNodeEnum;
    }

    @Override
    public void archive() throws Exception {
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog())
            log.info(MessageFormat.format("ArchiveTaskHandler SplitTaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), splitTaskEntity.getTasknode()));
        // 初始化参数
        flushTaskEntity();
        if (this.splitTaskEntity.getTasknode() == this.taskNodeEnum) {
            archiveInit();
            // False means this step finished. Exceptions thrown by doArchive or archiveInit are
            // not caught here and reach the caller.
            if (!doArchive()) {
                try {
                    if (this.getNext() != null) {
                        // Moves the stored node from the current node to the next link's node. The
                        // next link's own reload then sees a match and runs.
                        ArchiveSplitTaskRepository.get().setNextTaskNode(this.splitTaskEntity.getId(),
                                this.splitTaskEntity.getTasknode(), this.getNext().taskNodeEnum);
                    } else {
                        ArchiveSplitTaskRepository.get().updateSplitTaskSuccess(this.splitTaskEntity.getId());
                    }
                    ArchiveLogPublish.get().publishLog(this.splitTaskEntity.getId(), this.splitTaskEntity.getEntitynumber(),
                            getProgressType() + BosRes.get("bos-archive", "ArchiveService_0", "Task Node Execution Completed"), this.getProgressType());
                } catch (Throwable e) {
                    // This reverses the move (next node back to current), so a switch that
                    // half-succeeded before a later failure, such as the log publish, is undone
                    // before the status becomes FAILED.
                    if (this.getNext() != null) {
                        ArchiveSplitTaskRepository.get().setNextTaskNode(this.splitTaskEntity.getId(),
                                this.getNext().taskNodeEnum, this.splitTaskEntity.getTasknode());
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("SplitTaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
                            this.getNext() != null ? this.getNext().taskNodeEnum : null, this.splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), sw.toString());
                    log.error(error, e);
                    ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(this.splitTaskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
                    ArchiveLogPublish.get().publishLog(this.splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, "TASKSWITCHERROR");
                }
            }
        }
        // This runs whether or not this link ran its step, because the next link does its own node
        // check.
        if (this.getNext() != null) this.getNext().archive();
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog())
            log.info(MessageFormat.format("ArchiveTaskHandler SplitTaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), splitTaskEntity.getTasknode()));
    }

    protected void flushTaskEntity() throws SQLException {
        splitTaskEntity = ArchiveSplitTaskRepository.get().loadSplitTask(this.splitTaskEntity.getId());
        // The progress type is set after the reload, so it reflects the freshly stored node and
        // seq.
        mp = MainTaskProgress.of(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), splitTaskEntity.getProgresssign());
        mp.setSplit(true);
        mp.setProgressType(getProgressType());
    }

    protected abstract boolean doArchive() throws Exception;

    protected void archiveInit() throws SQLException {
    }
    protected PkTypeEnum getPkTypeEnum(){
        // An entity whose primary key property type is String gets pk_string. Every other key
        // type, numeric or not, falls to pk_long.
        ISimpleProperty property = ORM.create().getDataEntityType(this.splitTaskEntity.getEntitynumber()).getPrimaryKey();
        PkTypeEnum type=null;
        if (property.getPropertyType() == String.class) {

            type=PkTypeEnum.pk_string;
        }  else {
            type = PkTypeEnum.pk_long;
        }
        return type;
    }
    public String getProgressType() {
        // For example, node DATACLEAN with seq 2 gives "SPLIT#DATACLEAN#2", if the node enum
        // prints as its name.
        return "SPLIT#" + splitTaskEntity.getTasknode() + "#" + splitTaskEntity.getSeq();
    }
}
