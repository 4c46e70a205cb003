/*
 * Runs the sync-move node of an archive task by working through its split subtasks one after
 * another in the calling thread. doArchive loads the unexecuted subtasks of the parent task, marks
 * each one as executing, and runs a SyncSplitTaskContainer only when that update touched a row, so
 * a subtask whose update changed nothing is skipped. After the loop, any subtask still counted as
 * unclosed makes the node fail with a localized error.
 */
package kd.bos.archive.sync.service;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;

/**
 * @description 同步迁移归档数据处理类（按拆分子任务逐个处理）
 */
public class SyncDataProcessService extends TaskServiceAbst {

    private WriterConfiguration configuration;

    public SyncDataProcessService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.SYNCMOVE);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {

        List<ArchiveSplitTaskEntity> splitTaskEntities = ArchiveSplitTaskRepository.get()
            .loadUnexecutedSplitTaskList(taskEntity.getId());
        // With nothing left to run, the node still fails early if some subtask is unclosed, for
        // example one already executing.
        if (splitTaskEntities.isEmpty()) {
            long unclosedSplitTask = ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId());
            if (unclosedSplitTask > 0) {
                throw new RuntimeException(
                    BosRes.get("bos-archive", "MoveServiceAbst_2", "There are unfinished migration subtasks.",
                        new Object[0]));
            }
        } else {
            for (ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntities) {
                int updatedCount =
                    ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
                if (updatedCount > 0) {
                    new SyncSplitTaskContainer(splitTaskEntity, configuration).start();
                }
            }
        }

        // The container catches its own errors instead of throwing, so this count is the only way
        // an incomplete subtask stops the node.
        long unclosedSplitTask = ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId());
        if (unclosedSplitTask > 0) {
            throw new RuntimeException(
                BosRes.get("bos-archive", "MoveServiceAbst_2", "There are unfinished migration subtasks.",
                    new Object[0]));
        }

        return false;
    }
}
