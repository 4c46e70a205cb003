/*
 * Declares the persistence operations for archive tasks, keyed mostly by task id. They cover
 * loading task lists by condition, schedule, root, entity or state, and moving a task between node
 * and status values. They also cover updating counters, index, prepk and retry fields, and
 * inserting tasks from configs, copies, cascades, reversals or basedata sets. Callers reach the
 * implementation through the static get(), which hands back ArchiveTaskRepositoryImpl.instance.
 */
package kd.bos.archive.repository;

import java.util.List;
import java.util.Set;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveTaskRepositoryImpl;
import kd.bos.archive.task.config.DBConfiguration;

public interface ArchiveTaskRepository {
	/**
	 * Returns the shared instance field of ArchiveTaskRepositoryImpl instead of building a
	 * repository, so repeated calls give the same object.
	 */
	static ArchiveTaskRepository get() {
		return ArchiveTaskRepositoryImpl.instance;
	}
	
    /**
     * 加载待执行的任务列表 
     * @param condition where 条件，如果为null，获取所有待归档任务
     * @param paramList 参数
     * @return 待归档任务列表
     */
	List<ArchiveTaskEntity> loadUnexecutedTaskList(String condition, List<Object> paramList);
	
	/**
	 * Single-task counterpart of loadUnexecutedTaskList, keyed by task id rather than a where
	 * condition.
	 */
	ArchiveTaskEntity loadUnexecutedTask(long taskid);
	
	/**
	 * The root id here is the same kind of value insertCascadeTask receives as rootid.
	 */
	List<ArchiveTaskEntity> loadBarrierTask(long rootId);

	public List<ArchiveTaskEntity> loadBarrierTaskList();
	
	List<ArchiveTaskEntity> loadRunningTaskList();
	
	ArchiveTaskEntity loadTask(long taskid);
	List<ArchiveTaskEntity> loadUnFinishedTaskList(String entityName);
	List<ArchiveTaskEntity> loadFailedTaskListByScheduleId(long scheduleId);
	List<ArchiveTaskEntity> loadAbortTaskList(String entityNumber);
	List<ArchiveTaskEntity> loadTaskList(long scheduleid);
	
	/**
     * 设置下一个任务节点
     */
	int setNextTaskNode(long taskId,ArchiveTaskNodeEnum nodeOld,ArchiveTaskNodeEnum nodeNew);

    /**
     * 设置任务为暂停状态
     */
	int setTaskPause(long taskId);

    /**
     * 设置任务为继续状态
     */
	int setTaskContinue(long taskId);
	
	/**
	 * setTaskTerminated, setTaskUnexecuted and setTaskSuspended take only a task id, so the target
	 * state is fixed by each method rather than passed in as with setNextTaskstatus.
	 */
	int setTaskTerminated(long taskId);

	int setTaskUnexecuted(long taskId);
	
	int setTaskSuspended(long taskId);

	   /**
     * 设置任务为执行中状态
     */
	int updateExecuting(long taskId,String runnode,String runhost,String runinstance);
	
	/**
     * 更新级联任务处理进度和状态
     */
	int updateCascadeExecuting(long taskId,String runnode,String runhost,String runinstance);

	int updateSuccess(long taskId);
	
	int updateCascade(long taskId);

	/**
     * 设置下一个任务状态
     */
	int setNextTaskstatus(long taskId,ArchiveTaskStatusEnum statusOld,ArchiveTaskStatusEnum statusNew);

	boolean checkLastConfigEnd(long configId);
	
	boolean checkLastScheduleEnd(long scheduleid);

	int insertTask(long recordId,String batchnum,long scheduleId,List<ArchiveConfigEntity> configList);
	
	void insertTaskByCopy(ArchiveTaskEntity task);
	
	/**
	 * Same as insertTaskByCopy but also takes the next index value, the same kind of value
	 * updateIndex writes.
	 */
	void insertNextIndexTaskByCopy(ArchiveTaskEntity task,long nextIndex);
	
	int insertCascadeTask(long rootid,ArchiveTaskEntity parent,DBConfiguration dbconfig);
	
	void insertReverseTask(long taskId, long recordId, String batchnum, long archiveEntityId, String entityNumber);
	
	int insertBdDatasyncTask(long recordId,String batchnum,long configId,Set<String> baseSet);
	
	void incTotalCount(long taskid,long add);
	
	long getScheduleByEntitynumber(String entityNumber);
	
	int updateBarriercount(long taskId,long cnt);

	/**
	 * Unlike updateBarriercount, which is given the count to store, this takes no amount, so the
	 * size of the decrement is set by the implementation.
	 */
	int decrBarriercount(long taskId);
	
	int updatePrepk(long taskId,String prepk);
	
	int updateIndex(long taskId, long index);

	boolean checkTaskEnd(long taskId);
	/**
	 * Parameter order differs from the other update methods: the retry count comes first and the
	 * task id second.
	 */
	int updateTaskRetryInfo(int retryCount, long taskId);
	
	List<ArchiveTaskEntity> loadFailedTaskList();
}
