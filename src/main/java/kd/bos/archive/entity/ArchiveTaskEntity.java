/*
 * Mutable record of one task row. It holds ids for the task, a parent and a root, an entity
 * number, a typed task kind, node and status, timing, progress text, schedule and batch links,
 * host details, retry bookkeeping and an index. Every field has a plain getter and setter that
 * store values unchanged. Nothing here moves the status, fills in dates or counts retries.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;

public class ArchiveTaskEntity {
	/**
	 * The id links are primitive longs, so an absent parent or root reads 0 rather than null.
	 */
	private long id;
	private long parentid;
	private long rootid;
	/**
	 * barriercount is a plain long set from outside; no method here decrements or checks it.
	 */
	private long barriercount;
	private String entitynumber;
	/**
	 * The three enum fields start null. Their setters take parameters named type, node and status
	 * but assign them straight to tasktype, tasknode and taskstatus.
	 */
	private ArchiveTaskTypeEnum tasktype;
	private ArchiveTaskNodeEnum tasknode;
	private ArchiveTaskStatusEnum taskstatus;
	/**
	 * Start and end times are independent; nothing checks that endtime comes after starttime.
	 */
	private Date starttime;
	private Date endtime;
	private String runnode;
	/**
	 * Progress is kept as text in three strings, so any numeric meaning is left to callers.
	 */
	private String progress;
	private String progressdesc;
	private String progresssign;
	private Date createtime;
	private Date modifytime;
	private long scheduleid;
	/**
	 * Both schedule links are longs and default to 0 when unset.
	 */
	private long schedulercdid;
	private String batchnum;
	private long configid;
	private long totalcount;
	private String runhost;
	/**
	 * prepk is a String, unlike the long keys elsewhere in this record.
	 */
	private String prepk;
	private String host;
	private String runinstance;
	/**
	 * retrytimes defaults to 0 and lastretrytime to null. Neither setter changes the other, so a
	 * caller recording a retry must set both.
	 */
	private int retrytimes;
	private Date lastretrytime;
	/**
	 * index is an int with no range check and defaults to 0.
	 */
	private int index;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentid() {
		return parentid;
	}

	public void setParentid(long parentid) {
		this.parentid = parentid;
	}

	public long getRootid() {
		return rootid;
	}

	public void setRootid(long rootid) {
		this.rootid = rootid;
	}

	public long getBarriercount() {
		return barriercount;
	}

	public void setBarriercount(long barriercount) {
		this.barriercount = barriercount;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public ArchiveTaskTypeEnum getTasktype() {
		return tasktype;
	}

	public void setTasktype(ArchiveTaskTypeEnum type) {
		this.tasktype = type;
	}

	public ArchiveTaskNodeEnum getTasknode() {
		return tasknode;
	}

	public void setTasknode(ArchiveTaskNodeEnum node) {
		this.tasknode = node;
	}

	public ArchiveTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}

	public void setTaskstatus(ArchiveTaskStatusEnum status) {
		this.taskstatus = status;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public Date getEndtime() {
		return endtime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public String getRunnode() {
		return runnode;
	}

	public void setRunnode(String runnode) {
		this.runnode = runnode;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getProgressdesc() {
		return progressdesc;
	}

	public void setProgressdesc(String progressdesc) {
		this.progressdesc = progressdesc;
	}

	public String getProgresssign() {
		return progresssign;
	}

	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}

	public long getScheduleid() {
		return scheduleid;
	}

	public void setScheduleid(long scheduleid) {
		this.scheduleid = scheduleid;
	}

	public long getSchedulercdid() {
		return schedulercdid;
	}

	public void setSchedulercdid(long schedulercdid) {
		this.schedulercdid = schedulercdid;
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

	public String getRunhost() {
		return runhost;
	}

	public void setRunhost(String runhost) {
		this.runhost = runhost;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPrepk() {
		return prepk;
	}

	public void setPrepk(String prepk) {
		this.prepk = prepk;
	}

	public String getRuninstance() {
		return runinstance;
	}

	public void setRuninstance(String runinstance) {
		this.runinstance = runinstance;
	}

	public void setRetrytimes(int retrytimes) {
		this.retrytimes = retrytimes;
	}

	public int getRetrytimes() {
		return this.retrytimes;
	}

	public void setLastretrytime(Date date) {
		this.lastretrytime = date;
	}

	public Date getLastretrytime() {
		return this.lastretrytime;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
