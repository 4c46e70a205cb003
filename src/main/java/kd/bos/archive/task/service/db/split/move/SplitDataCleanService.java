/*
 * Prepares and runs the DATACLEAN node of a split task. archiveInit first makes sure a pk table
 * exists when archive index definitions are configured, then registers one CLEAN subtask per table
 * listed by getSortKey. The inherited doArchive then maps DATACLEAN to CLEAN and executes those
 * subtasks.
 */
package kd.bos.archive.task.service.db.split.move;

import java.sql.SQLException;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitDataCleanService extends SplitMoveServiceAbst{
    public SplitDataCleanService(ArchiveSplitTaskEntity splitTaskEntity,DBConfiguration configuration)
    {
        super(splitTaskEntity, ArchiveTaskNodeEnum.DATACLEAN,configuration);
    }

    @Override
    protected void archiveInit() throws SQLException {
        super.archiveInit();
        // No pk table is considered when index definitions are null or empty, and only ARCHIVE and
        // UNARCHIVE task types get one.
        if(configuration.getArchiveIndexDefines() != null && configuration.getArchiveIndexDefines().length > 0){
            if(configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE || configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE){
                // ARCHIVE picks the from route and UNARCHIVE the to route; the pk table name is
                // derived from the main table through ArchiveName.
                DBRoute oriRoute = configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE ? configuration.getFromRoute() : configuration.getToRoute();
                boolean isExist = TableManager.get().existTable(oriRoute, ArchiveName.of(configuration.getMainTable()).getArchivePkTable());
                if(!isExist){
                    TableManager.get().createPkTable(oriRoute,configuration.getMainTable(), ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()), configuration.getArchiveIndexDefines());
                    // The reload notice is sent only right after the table is created, so an
                    // already existing table triggers no reload.
                    DBArchiveManager.get().notifyReloadArchiveIndexConfig(configuration.getEntitynumber());
                }
            }
        }
        for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
            // Checking first keeps a repeated archiveInit from adding a second CLEAN subtask for
            // the same table.
            if(!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(),archiveConfig.getTable(), ArchiveSubTaskTypeEnum.CLEAN)){
                ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(), archiveConfig.getTable(), splitTaskEntity.getEntitynumber(), ArchiveSubTaskTypeEnum.CLEAN);
            }
        }
    }
}
