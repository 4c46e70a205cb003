/*
 * Data-process service fixed to the DATAMIGRATE node; split-task dispatch and the completion
 * checks all come from DataProcessService with the given configuration.
 */
package kd.bos.archive.task.service.db;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.BaseConfiguration;

public class DataMigrateService extends DataProcessService {

	public DataMigrateService(ArchiveTaskEntity taskEntity, BaseConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE, configuration);
	}

}
