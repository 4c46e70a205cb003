/*
 * Holds one archive database as the SDK API passes it, as a plain mutable bean: each field has a
 * getter and setter with no checks or derived values, so what a setter receives is what the getter
 * returns, and unset fields stay 0 or null.
 */
package kd.bos.archive.api.dto;

import kd.sdk.annotation.SdkPublic;

/**
 * An archive database (bos_cbs_archi_database): the MC archive database key, and the archive
 * route key made of it and the logic suffix.
 */
@SdkPublic
public class ArchiveDatabase {
	private long id;
	private String number;
	private String name;
	/**
	 * Stored on its own: setting database or logicSuffix does not recompute this key, so a caller
	 * changing either one must keep it in step.
	 */
	private String archiveRouteKey;
	private String database;
	private String logicSuffix;
	private long groupId;
	/**
	 * Status and enable are kept as raw strings, not enums, so no value is checked here.
	 */
	private String status;
	private String enable;
	private long masterId;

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

	public String getArchiveRouteKey() {
		return archiveRouteKey;
	}

	public void setArchiveRouteKey(String archiveRouteKey) {
		this.archiveRouteKey = archiveRouteKey;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getLogicSuffix() {
		return logicSuffix;
	}

	public void setLogicSuffix(String logicSuffix) {
		this.logicSuffix = logicSuffix;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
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

	public long getMasterId() {
		return masterId;
	}

	public void setMasterId(long masterId) {
		this.masterId = masterId;
	}
}
