package kd.bos.archive.api;

import kd.sdk.annotation.SdkPublic;

/**
 * Repeat mode of an archive plan. Each name matches, ignoring case, a repeat mode of the
 * platform scheduler.
 */
@SdkPublic
public enum ArchiveRepeatModeEnum {
	/**
	 * Renaming a constant breaks its match with the scheduler's repeat mode.
	 */
	NONE,
	ByMinutes,
	ByHours,
	ByDays,
	ByWeeks,
	ByMonths,
	ByYears
}
