/*
 * Holds a task at the cascade-barrier node, reloading it every 51 seconds until neither it nor any
 * task sharing its root id has a positive barrier count. After release it calls
 * setUnexecutedByBarrier for the task once, guarded by the stored executed flag so a rerun skips
 * it. It then submits a change task for the entity on a pool thread three times, 11 seconds apart.
 */
package kd.bos.archive.task.service.db;

import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.threads.ThreadPools;

/**
 * 死等  直到满足条件变为满足
 */
public class BarrierService extends TaskServiceAbst  {


	public BarrierService(ArchiveTaskEntity taskEntity) {
		super(taskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
	}

	@Override
	protected boolean doArchive() throws Exception {
		// The task is reloaded on each pass so a stored change to its barrier count is seen; the
		// loop has no timeout.
		while (!isBarrierRun(ArchiveTaskRepository.get().loadTask(taskEntity.getId()))) {
			//没有满足, 继续等待
			Thread.sleep(51000L);
		}

		if (!mp.isCurStepExecuted()) {
			ArchiveSplitTaskRepository.get().setUnexecutedByBarrier(taskEntity.getId());
			mp.setCurStepExecuted(true);
			mp.store(false);
		}

		ThreadPools.executeOnce("BarrierService#submitChangeTask", () -> {
			//连续提交3次
			for (int i = 0; i < 3; i++) {
				ArchiveService.get().submitChangeTask(taskEntity.getEntitynumber());
				try {
					Thread.sleep(11000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
		});

		return false;
	}

	private boolean isBarrierRun(ArchiveTaskEntity taskEntity) {
		if (taskEntity.getBarriercount() > 0) {
			return false;
		}

		List<ArchiveTaskEntity> barrierTaskList = ArchiveTaskRepository.get().loadBarrierTask(taskEntity.getRootid());//加载同rootid的barrierCount

		if (!barrierTaskList.isEmpty()) {
			for (ArchiveTaskEntity archiveTaskEntity : barrierTaskList) {
				if (archiveTaskEntity.getBarriercount() > 0) {//说明同级关系有阻塞任务  不能执行
					return false;
				}

				// A top-level task (parent id 0) also waits until every other task under its root
				// has reached TASKEND.
				if (taskEntity.getParentid() == 0
						&& archiveTaskEntity.getId() != taskEntity.getId()
						&& archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.TASKEND) {
					//说明还有别的子任务没执行完， 因为 多个顶级object有关系
					return false;
				}
			}
		}

		return true;
	}
}
