/*
 * Prepares and runs the DATAMOVE node of a split task. archiveInit registers one SAME subtask per
 * table listed by getSortKey, then ensures a tran table exists on the from route for each
 * configured table. The inherited doArchive falls back to SAME for DATAMOVE and executes those
 * subtasks.
 */
package kd.bos.archive.task.service.db.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitDataMoveService extends SplitMoveServiceAbst{
    public SplitDataMoveService(ArchiveSplitTaskEntity splitTaskEntity,DBConfiguration configuration)
    {
        super(splitTaskEntity, ArchiveTaskNodeEnum.DATAMOVE,configuration);
    }
    @Override
    protected void archiveInit() throws SQLException {
        super.archiveInit();
        for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
            // Checking first keeps a repeated archiveInit from adding a second SAME subtask for
            // the same table.
            if(!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(),archiveConfig.getTable(), ArchiveSubTaskTypeEnum.SAME)){
                ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(), archiveConfig.getTable(), splitTaskEntity.getEntitynumber(), ArchiveSubTaskTypeEnum.SAME);
            }
        }
        for (ArchiveConfig ac:configuration.getConfigs()){
            // The tran table name depends on the split task's seq, so a table already made for
            // this seq is reused and only missing ones are created.
            boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), ArchiveName.of(ac.getTable()).getArchiveTranTable(splitTaskEntity.getSeq()));
            if(!isExist){
                String likeTable = ac.getTable();
                // The new table is modelled on the configured table, uses the config entity's
                // logic suffix, and the last argument is true only for UNARCHIVE tasks.
                TableManager.get().createTranTable(configuration.getFromRoute(), likeTable,splitTaskEntity.getSeq() ,configuration.getConfigEntity().getLogicSuffix(),
                        configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE);
            }
        }
    }
}
