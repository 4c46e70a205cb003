/*
 * Mutable log record linking a task id and entity number to an operation log text, a progress type
 * string and a creation date, with plain getters and setters.
 */
package kd.bos.archive.entity;

import java.util.Date;

public class ArchiveLogEntity {
	private long id;
	private long taskid;
	private String entitynumber;
	/**
	 * The log text and progress type are free strings; no length or allowed values are checked.
	 */
	private String operationlog;
	private String progresstype;
	private Date createtime;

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

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getOperationlog() {
		return operationlog;
	}

	public void setOperationlog(String operationlog) {
		this.operationlog = operationlog;
	}

	public String getProgresstype() {
		return progresstype;
	}

	public void setProgresstype(String progresstype) {
		this.progresstype = progresstype;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
