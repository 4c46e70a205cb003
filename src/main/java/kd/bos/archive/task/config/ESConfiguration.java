/*
 * Sets up an archive task for log entities kept in Elasticsearch. It loads the archive config for
 * ARCHIVE and DATACLEAN tasks, opens a client to the source ES server and, for ARCHIVE only, a
 * second client to the target server. It then resolves the entity's data entity type and database
 * route.
 */
package kd.bos.archive.task.config;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.task.service.elasticsearch.config.ESClient;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.archive.task.service.elasticsearch.config.ESServerUri;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;

public class ESConfiguration extends BaseConfiguration {
	private ESConfig dcESConfig;

	private ESClient esClient;

	private ESClient esArchiveClient;

	public ESConfiguration(ArchiveTaskEntity taskEntity) {
		super(taskEntity);
		this.taskEntity = taskEntity;
		this.entitynumber = taskEntity.getEntitynumber();
		if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype()
				|| ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) {
			// Other task types leave configEntity unset.
			this.configEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
			this.configEntity.setSuffix(0);
		}
		this.dcESConfig = ESConfig.getDcESServer();
		// The source server is the entry keyed by the configured account number; the target entry
		// below is keyed by the config's archive route.
		ESServerUri fromES = this.dcESConfig.getEsServerUriMap().get(this.dcESConfig.getAccountNumber());
		this.esClient = new ESClient();
		this.esClient.createClient(fromES.getUriList(), fromES.getUsername(), fromES.getPassword(), true, 30000, false);
		if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype()) {
			ESServerUri toES = this.dcESConfig.getEsServerUriMap().get(this.configEntity.getArchiveRoute());
			this.esArchiveClient = new ESClient();
			this.esArchiveClient.createClient(toES.getUriList(), toES.getUsername(), toES.getPassword(), true, 30000,
					false);
		}
		this.rootDT = ORMConfiguration.innerGetDataEntityType(this.entitynumber, null);
		// The entity alias serves as the main table and the entity's own route as the source; no
		// target database route is set.
		this.mainTable = this.rootDT.getAlias();
		this.route = DBRoute.of(this.rootDT.getDBRouteKey());
		this.fromRoute = this.route;
	}

	public ESClient getEsClient() {
		return this.esClient;
	}

	public ESClient getEsArchiveClient() {
		return this.esArchiveClient;
	}

	/**
	 * False when no ES configuration was loaded.
	 */
	public boolean isEslogEnable() {
		return (null != this.dcESConfig) ? this.dcESConfig.isEslogEnable() : false;
	}

	public ESConfig getDcESConfig() {
		return this.dcESConfig;
	}
}
