/*
 * Carries one archive schedule through the SDK API as a plain mutable bean; each accessor reads or
 * writes its field directly, with no validation, so unset numbers stay 0 and unset references stay
 * null.
 */
package kd.bos.archive.api.dto;

import java.util.Date;

import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * A schedule of archive rules (bos_cbs_archi_schema) run by a platform scheduler plan; execPlan
 * is the plan's description.
 */
@SdkPublic
public class ArchiveSchedule {
	private long id;
	private String number;
	private String name;
	private String execPlan;
	/**
	 * Kept apart from execPlan: neither is derived from the other, so updating one leaves the
	 * other as it was.
	 */
	private String planId;
	/**
	 * The Date is stored as the same object the caller passes, so later changes to it show through
	 * this getter.
	 */
	private Date endTime;
	/**
	 * Null until set; nothing here supplies a default moving type.
	 */
	private ArchiveConfigMovingTypeEnum movingTypeEnum;
	private long masterId;
	private String status;
	private String enable;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExecPlan() {
		return execPlan;
	}

	public void setExecPlan(String execPlan) {
		this.execPlan = execPlan;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public ArchiveConfigMovingTypeEnum getMovingTypeEnum() {
		return movingTypeEnum;
	}

	public void setMovingTypeEnum(ArchiveConfigMovingTypeEnum movingTypeEnum) {
		this.movingTypeEnum = movingTypeEnum;
	}

	public long getMasterId() {
		return masterId;
	}

	public void setMasterId(long masterId) {
		this.masterId = masterId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
