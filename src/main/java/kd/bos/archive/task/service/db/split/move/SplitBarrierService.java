/*
 * Binds the split task to the CASCADEBARRIER node through the SplitTaskServiceAbst constructor;
 * its doArchive does no work and always returns false.
 */
package kd.bos.archive.task.service.db.split.move;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.service.SplitTaskServiceAbst;

public class SplitBarrierService extends SplitTaskServiceAbst
{
    public SplitBarrierService(ArchiveSplitTaskEntity splitTaskEntity)
    {
        super(splitTaskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
    }

    @Override
    protected boolean doArchive() throws Exception {
        return false;
    }
}
