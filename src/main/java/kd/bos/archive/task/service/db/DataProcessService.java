/*
 * Drives a node by claiming each not-yet-executed split task of the task and starting a
 * SplitTaskContainer for it with the shared configuration. A split task is started only when the
 * repository update that marks it executing changes a row, so one already claimed elsewhere is
 * skipped. After dispatch, any split task of this task still unclosed makes the step throw instead
 * of returning.
 */
package kd.bos.archive.task.service.db;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.service.SplitTaskContainer;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;

public abstract class DataProcessService extends TaskServiceAbst {

	private BaseConfiguration configuration;

	public DataProcessService(ArchiveTaskEntity taskEntity, ArchiveTaskNodeEnum taskNodeEnum, BaseConfiguration configuration) {
		super(taskEntity, taskNodeEnum);
		this.configuration = configuration;
	}

	@Override
	protected boolean doArchive() throws Exception {
		List<ArchiveSplitTaskEntity> splitTaskEntities = ArchiveSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());

		if(splitTaskEntities.isEmpty()){
			// With nothing left to start, any split task still unclosed fails the step before the
			// final check.
			if(ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0){
				throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2","There are unfinished migration subtasks."));
			}
		}else{
			for(ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntities){
				//标记为执行中， 标记成功才启动子任务
				int c =ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
				if(c > 0){
					new SplitTaskContainer(splitTaskEntity, configuration).start();
				}
			}
		}

		// Rechecked after dispatch, so the step returns only once every split task of this task is
		// closed.
		if(ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0){
			throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2","There are unfinished migration subtasks."));
		}

		return false;
	}
}
