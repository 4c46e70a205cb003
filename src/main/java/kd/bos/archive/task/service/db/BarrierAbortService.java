/*
 * Task service for the cascade-barrier node whose archive step does no work and returns false at
 * once, without waiting or touching any repository.
 */
package kd.bos.archive.task.service.db;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.service.TaskServiceAbst;

public class BarrierAbortService extends TaskServiceAbst {


	public BarrierAbortService(ArchiveTaskEntity taskEntity) {
		super(taskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
	}

	@Override
	protected boolean doArchive() throws Exception {
		return false;
	}


}
