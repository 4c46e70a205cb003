/*
 * Holds one task's outcome as a plain mutable bean, filled field by field through setters without
 * checks; numbers stay 0 and strings stay null until set.
 */
package kd.bos.archive.api.dto;

import kd.sdk.annotation.SdkPublic;

/**
 * Result of one archive task: its status name, entity, root entity, run record, count of rows
 * and archive route.
 */
@SdkPublic
public class TaskResultInfo {
	private long taskId;
	/**
	 * The status name is a free string, not an enum, so callers compare it by text and no value is
	 * rejected.
	 */
	private String result;
	private String entityName;
	private String rootEntityName;
	private long scheduleRcdId;
	/**
	 * A long, so row counts beyond the int range fit; it reads 0 both when unset and when no rows
	 * were counted.
	 */
	private long count;
	private String archiveRoute;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getRootEntityName() {
		return rootEntityName;
	}

	public void setRootEntityName(String rootEntityName) {
		this.rootEntityName = rootEntityName;
	}

	public long getScheduleRcdId() {
		return scheduleRcdId;
	}

	public void setScheduleRcdId(long scheduleRcdId) {
		this.scheduleRcdId = scheduleRcdId;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}
}
