package kd.bos.archive.api.service;

import java.util.Date;
import java.util.List;

import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.sdk.annotation.SdkPublic;

/**
 * Reads the results of archiving and queues restores.
 */
@SdkPublic
public interface ArchiveResultApi {

	/**
	 * Number of rows of the entity archived to the archive route since the given time.
	 */
	long count(String entityName, String archiveRoute, Date startTime);

	/**
	 * One ScheduleResultInfo per schedule, each holding a TaskResultInfo per task.
	 */
	List<ScheduleResultInfo> findScheduleResultInfo(List<Long> scheduleIdList);

	/**
	 * Queues the restore of the given bills from the archive route; returns the task id, or 0
	 * when the entity has nothing archived there.
	 */
	long reverse(String entityNumber, String archiveRoute, List<Object> pkList);

}
