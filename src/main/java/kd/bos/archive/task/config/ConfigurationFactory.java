/*
 * Picks the configuration type for an archive task: Elasticsearch for log entities when ES logging
 * is on, the writer configuration for ARCHIVESYNC tasks, and the database one otherwise.
 */
package kd.bos.archive.task.config;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;

public class ConfigurationFactory {
	public static BaseConfiguration createConfig(ArchiveTaskEntity taskEntity) {
        // This test comes first, so a log entity with ES logging enabled gets ESConfiguration even
        // for an ARCHIVESYNC task.
        if (ArchiveService.isLogEntity(taskEntity.getEntitynumber()) && ESConfig.getDcESServer().isEslogEnable()) {
            return new ESConfiguration(taskEntity);
          }
          if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVESYNC) {
            return new WriterConfiguration(taskEntity);
          }

          return new DBConfiguration(taskEntity);
	}
}
