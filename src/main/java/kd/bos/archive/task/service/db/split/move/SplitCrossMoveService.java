/*
 * Runs the CROSSMOVE node of a split task: archiveInit registers one CROSS subtask per configured
 * table, and the inherited doArchive maps CROSSMOVE to CROSS and executes those subtasks.
 */
package kd.bos.archive.task.service.db.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitCrossMoveService extends SplitMoveServiceAbst
{
    public SplitCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE,configuration);
    }
    @Override
    protected void archiveInit() throws SQLException {
        super.archiveInit();
        for (ArchiveConfig archiveConfig : configuration.getConfigs()) {
            // Checking first keeps registration idempotent, so calling archiveInit again never
            // inserts a second CROSS subtask for the same table; the entity number comes from the
            // configuration here.
            if(!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(),archiveConfig.getTable(), ArchiveSubTaskTypeEnum.CROSS)){
                ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(), archiveConfig.getTable(), configuration.getEntitynumber(), ArchiveSubTaskTypeEnum.CROSS);
            }
        }
    }
}
