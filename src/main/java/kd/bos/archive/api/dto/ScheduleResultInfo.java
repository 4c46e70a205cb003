/*
 * Pairs a schedule id with its task results; the list reference is kept as given, so it stays null
 * until set and later edits to it show here.
 */
package kd.bos.archive.api.dto;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * Results of the tasks run for one schedule.
 */
@SdkPublic
public class ScheduleResultInfo {
	private long scheduleId;
	private List<TaskResultInfo> taskResultInfoList;

	public long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public List<TaskResultInfo> getTaskResultInfoList() {
		return taskResultInfoList;
	}

	public void setTaskResultInfoList(List<TaskResultInfo> taskResultInfoList) {
		this.taskResultInfoList = taskResultInfoList;
	}
}
