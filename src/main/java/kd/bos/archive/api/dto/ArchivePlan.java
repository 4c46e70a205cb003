package kd.bos.archive.api.dto;

import java.util.Date;

import kd.bos.archive.api.ArchiveRepeatModeEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * Execution plan of an archive schedule: from startTime to endTime (both required), repeated
 * every period units of the repeat mode.
 */
@SdkPublic
public class ArchivePlan {
	/**
	 * The setters accept null. The requirement that both times are set is not checked in this
	 * class.
	 */
	private Date startTime;
	private Date endTime;
	private ArchiveRepeatModeEnum repeatModeEnum;
	/**
	 * An int, so it is 0 when never set. With ByHours and a period of 2, the plan repeats every 2
	 * hours.
	 */
	private int period;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public ArchiveRepeatModeEnum getRepeatModeEnum() {
		return repeatModeEnum;
	}

	public void setRepeatModeEnum(ArchiveRepeatModeEnum repeatModeEnum) {
		this.repeatModeEnum = repeatModeEnum;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}
}
