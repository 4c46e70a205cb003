/*
 * Carries one split batch of an archive task as a mutable bean. Some fields are write-only here:
 * taskid, pagenum, starttime, endtime, createtime and modifytime have setters but no getters, so
 * code holding only this object cannot read them back.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;

/**
 * One split batch of an archive task (a row of t_cbs_archi_splittask): seq numbers the batch
 * from 1, index is its shard index, and headpk/tailpk bound its primary keys inclusively.
 */
public class ArchiveSplitTaskEntity {
	private long id;
	private long taskid;
	private String entitynumber;
	private int seq;
	private int index;
	/**
	 * Page size and page number are plain ints with no range check, so 0 or negative values are
	 * stored as given.
	 */
	private int pagesize;
	private int pagenum;
	/**
	 * Both bounds are kept as text whatever the entity's key type; nothing here checks that headpk
	 * does not come after tailpk.
	 */
	private String headpk;
	private String tailpk;
	/**
	 * Status and node stay null until set; nothing here gives them a default.
	 */
	private ArchiveTaskStatusEnum taskstatus;
	private ArchiveTaskNodeEnum tasknode;
	private Date starttime;
	private Date endtime;
	/**
	 * A free-form progress marker, stored and returned unchanged.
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

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}

	public String getHeadpk() {
		return headpk;
	}

	public void setHeadpk(String headpk) {
		this.headpk = headpk;
	}

	public String getTailpk() {
		return tailpk;
	}

	public void setTailpk(String tailpk) {
		this.tailpk = tailpk;
	}

	public ArchiveTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}

	public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}

	public ArchiveTaskNodeEnum getTasknode() {
		return tasknode;
	}

	public void setTasknode(ArchiveTaskNodeEnum tasknode) {
		this.tasknode = tasknode;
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
