/*
 * The start node of a main-task chain: doArchive does no work and returns false, so the base class
 * only advances to the next node.
 */
package kd.bos.archive.task.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;

public class StartService extends TaskServiceAbst {
    public StartService(ArchiveTaskEntity taskEntity) {
        super(taskEntity, ArchiveTaskNodeEnum.TASKSTART);
    }

    @Override
    public boolean doArchive() throws Exception {
        return false;
    }
}
