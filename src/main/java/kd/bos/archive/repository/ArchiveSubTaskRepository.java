/*
 * Declares sub tasks grouped by parent task and sub task type. Callers load the unexecuted ones
 * and reset them by task or by a list of ids. They mark a sub task failed, executing or
 * successful, count unclosed ones per type, and check for a parent, table and type triple before
 * inserting it.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.repository.impl.ArchiveSubTaskRepositoryImpl;

public interface ArchiveSubTaskRepository {

    static ArchiveSubTaskRepository get() {
        return ArchiveSubTaskRepositoryImpl.instance;
    }

    List<ArchiveSubTaskEntity> loadUnexecutedSubTaskList(long parentId, ArchiveSubTaskTypeEnum type);

    int setSubTaskUnexecuted(long taskId);

    int setSubTaskUnexecuted(List<Long> ids);

    int setSubTaskFailedBySubTaskId(long subTaskId);

    int updateSubTaskSuccess(long id);

    int updateSubTaskExecuting(long id);

    long countSubTaskUnclosed(long parentId, ArchiveSubTaskTypeEnum archiveSubTaskTypeEnum);

    /**
     * 核查子任务是否已存在
     * @param parentTaskId 父任务Id
     * @param mvtable 移动的表
     * @param subTaskTypeEnum 子任务类型
     * @return 子任务是否已存在
     */
    boolean checkExistsSubTask(long parentTaskId , String mvtable, ArchiveSubTaskTypeEnum subTaskTypeEnum);

    /**
     * Takes the same parent, table and type triple that checkExistsSubTask checks.
     */
    void insertSubTask(long parentTaskId, String mvtable, String entityNumber, ArchiveSubTaskTypeEnum subTaskTypeEnum);
}
