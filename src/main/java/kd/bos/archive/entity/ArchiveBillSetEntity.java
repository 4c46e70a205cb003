/*
 * Mutable holder for per-entity settings: an id, an entity number, three boolean flags and a
 * creation date, each with a plain getter and setter and no checks.
 */
package kd.bos.archive.entity;

import java.util.Date;

public class ArchiveBillSetEntity {
	private long id;
	private String entitynumber;
	/**
	 * The boolean fields default to false; the setters drop the is prefix, so setStore and
	 * setClean write isStore and isClean.
	 */
	private boolean isStore;
	private boolean isClean;
	private boolean preset;
	private Date createtime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public boolean isStore() {
		return isStore;
	}

	public void setStore(boolean isStore) {
		this.isStore = isStore;
	}

	public boolean isClean() {
		return isClean;
	}

	public void setClean(boolean isClean) {
		this.isClean = isClean;
	}

	public boolean isPreset() {
		return preset;
	}

	public void setPreset(boolean preset) {
		this.preset = preset;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

}
