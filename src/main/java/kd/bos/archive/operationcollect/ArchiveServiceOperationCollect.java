/*
 * Reports archive usage for operation collection: a single CollectInfo under scene Archive,
 * holding whether archiving is enabled for the account and a JSON list of scheduled configs. When
 * it is enabled, it reads the IDs of enabled schemas from the basedata database, loads each
 * schema's schedule configs, and turns each config into a small map of entity number, task type
 * and, for sync configs, target type. When it is disabled, the config list stays empty and is
 * still serialized.
 */
package kd.bos.archive.operationcollect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;
import kd.bos.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveServiceOperationCollect implements CbsOperationCollectService {

	Logger log = LoggerFactory.getLogger("Archive");
	/**
	 * Schema rows count as enabled only when fenable equals the string '1'.
	 */
	private static final String querySql="select fid from t_cbs_archi_schema where fenable = '1'";


	@Override
	public List<CollectInfo> collect() {

		List<CollectInfo> collectInfoList = new ArrayList<>(2);
		CollectInfo collectInfo = new CollectInfo();
		collectInfo.setBusinessScene("Archive");
		Map<String, String> collectDataMap = new HashMap<>(2);
		boolean archiveEnable = DBArchiveRuntime.get().getArchiveAccountEnable();
		collectDataMap.put("archiveEnable", String.valueOf(archiveEnable));
		List<Map> configMapList = new ArrayList<>(1);
		//将配置数据放入采集数据
		if (archiveEnable){
			List<Long> schemaIds = new ArrayList<>(1);
			DB.query(DBRoute.basedata, querySql, rs -> {
				while (rs.next()){
					schemaIds.add(rs.getLong(1));
				}
				return null;
			});
			for (Long schemaId : schemaIds){
				List<ArchiveConfigEntity> scheduleConfigList = ArchiveConfigRepository.get().loadScheduleConfigList(schemaId);
				for (ArchiveConfigEntity config : scheduleConfigList){
					Map<String, String> configMap = new HashMap<>(2);
					configMap.put("entitynumber", config.getEntitynumber());
					// Moving type maps to task type: CLEAR gives DATACLEAN, SYNC gives ARCHIVESYNC
					// plus targetType, and any other value, null included, gives ARCHIVE.
					ArchiveTaskTypeEnum taskTypeEnum;
					if (ArchiveConfigMovingTypeEnum.CLEAR == config.getMovingType()) {
						taskTypeEnum = ArchiveTaskTypeEnum.DATACLEAN;
					} else if (ArchiveConfigMovingTypeEnum.SYNC == config.getMovingType()) {
						taskTypeEnum = ArchiveTaskTypeEnum.ARCHIVESYNC;
						configMap.put("targetType",config.getTargetType());
					} else {
						taskTypeEnum = ArchiveTaskTypeEnum.ARCHIVE;
					}
					configMap.put("taskType",taskTypeEnum.getKey());
					configMapList.add(configMap);
				}
			}
		}

		try {
			collectDataMap.put("archiveConfigs",JSONUtils.toString(configMapList));
		} catch (IOException e) {
			log.error("ArchiveServiceOperationCollect collectDataMap toString error",e);
		}
		collectInfo.setData(collectDataMap);
		collectInfoList.add(collectInfo);
		return collectInfoList;
	}
}
