/*
 * Holds one table moved or cleaned for a split task as a mutable bean; taskid, taskstatus and the
 * four time fields can be set but have no getter, so this class cannot report them back.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;

/**
 * One table moved or cleaned for a split task (a row of t_cbs_archi_subtask); mvtable is the
 * source table.
 */
public class ArchiveSubTaskEntity {
	private long id;
	private long taskid;
	private String entitynumber;
	/**
	 * Only the source table is named here; nothing in this class records a target table.
	 */
	private String mvtable;
	/**
	 * Null until set; no default type is given here.
	 */
	private ArchiveSubTaskTypeEnum tasktype;
	private ArchiveTaskStatusEnum taskstatus;
	private Date starttime;
	private Date endtime;
	/**
	 * Free-form progress text, stored and returned unchanged; nothing here parses it.
	 */
	private String progresssign;
	private Date createtime;
	private Date modifytime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getMvtable() {
		return mvtable;
	}

	public void setMvtable(String mvtable) {
		this.mvtable = mvtable;
	}

	public ArchiveSubTaskTypeEnum getTasktype() {
		return tasktype;
	}

	public void setTasktype(ArchiveSubTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}

	public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public String getProgresssign() {
		return progresssign;
	}

	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}
}
