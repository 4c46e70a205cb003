/*
 * Declares the life cycle of the split tasks under a main task. Callers insert them from a
 * SplitInfo list at a starting node and load all of them or only the unexecuted ones. They reset
 * tasks to unexecuted, by task or by barrier, and move the node or status from a current value to
 * a next one. They mark tasks executing or successful, count unclosed tasks under a parent, and
 * delete them. Each update returns an int.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveSplitTaskRepositoryImpl;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;

public interface ArchiveSplitTaskRepository {

    static ArchiveSplitTaskRepository get() {
        return ArchiveSplitTaskRepositoryImpl.instance;
    }

    List<ArchiveSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId);

    ArchiveSplitTaskEntity loadSplitTask(long id);

    List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId);

    int setSplitTaskUnexecuted(long taskId);

    int setUnexecutedByBarrier(long taskId);

    /**
     * The node moves from curNode to nextNode only if the split task is still at curNode.
     */
    int setNextTaskNode(long id, ArchiveTaskNodeEnum curNode, ArchiveTaskNodeEnum nextNode);

    int updateSplitTaskSuccess(long id);

    /**
     * Pairs a current and a next status, like setNextTaskNode does with nodes.
     */
    int setNextSplitTaskstatus(long id, ArchiveTaskStatusEnum curTaskstatus, ArchiveTaskStatusEnum nextTaskstatus);

    long countSplitTaskUnclosed(long parentId);

    int updateSplitTaskExecuting(long id);

    void deleteSplitTask(long taskId);

    void insertSplitTask(long mainTaskId, String entityNumber, ArchiveTaskNodeEnum node, List<SplitInfo> splitTaskInfoList);
}
