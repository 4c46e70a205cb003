/*
 * Mutable record tying a task id and task type to an entity number, schedule, batch, config id,
 * total count and archive route, with two status strings and created and updated dates. It holds
 * no logic: each field has one getter and one setter that store values as given.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.db.archive.ArchiveRouteType;

public class ArchiveCrossInfoEntity {
	private long id;
	private long taskid;
	/**
	 * The enum fields and all String and Date fields stay null until set, while the long fields
	 * read 0, so an id of 0 cannot be told apart from an unset one.
	 */
	private ArchiveTaskTypeEnum tasktype;
	private ArchiveRouteType databaseType;
	private String entitynumber;
	private long scheduleid;
	private String batchnum;
	private long configid;
	private long totalcount;
	private String archiveRoute;
	/**
	 * Both status fields are free strings; no set of allowed values is enforced here.
	 */
	private String reversestatus;
	private String cleanstatus;
	/**
	 * Neither date is filled in automatically, and updatetime is not touched by the other setters.
	 */
	private Date createtime;
	private Date updatetime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTaskid() {
		return taskid;
	}

	public void setTaskid(long taskid) {
		this.taskid = taskid;
	}

	public ArchiveTaskTypeEnum getTasktype() {
		return tasktype;
	}

	public void setTasktype(ArchiveTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}

	public ArchiveRouteType getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(ArchiveRouteType databaseType) {
		this.databaseType = databaseType;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public long getScheduleid() {
		return scheduleid;
	}

	public void setScheduleid(long scheduleid) {
		this.scheduleid = scheduleid;
	}

	public String getBatchnum() {
		return batchnum;
	}

	public void setBatchnum(String batchnum) {
		this.batchnum = batchnum;
	}

	public long getConfigid() {
		return configid;
	}

	public void setConfigid(long configid) {
		this.configid = configid;
	}

	public long getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(long totalcount) {
		this.totalcount = totalcount;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}

	public String getReversestatus() {
		return reversestatus;
	}

	public void setReversestatus(String reversestatus) {
		this.reversestatus = reversestatus;
	}

	public String getCleanstatus() {
		return cleanstatus;
	}

	public void setCleanstatus(String cleanstatus) {
		this.cleanstatus = cleanstatus;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

}
