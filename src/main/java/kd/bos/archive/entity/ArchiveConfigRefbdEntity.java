/*
 * Plain mutable record of two long ids, a sequence number and five string fields, each with one
 * getter and setter and no validation. Numeric fields default to 0 and strings to null until set.
 */
package kd.bos.archive.entity;

public class ArchiveConfigRefbdEntity {
	private long fid;
	private long entryid;
	/**
	 * seq is an int while both ids are long; nothing here keeps seq unique or ordered.
	 */
	private int seq;
	private String bdnumber;
	private String bdname;
	private String custom;
	private String bd;
	private String timeAttr;

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public long getEntryid() {
		return entryid;
	}

	public void setEntryid(long entryid) {
		this.entryid = entryid;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getBdnumber() {
		return bdnumber;
	}

	public void setBdnumber(String bdnumber) {
		this.bdnumber = bdnumber;
	}

	public String getBdname() {
		return bdname;
	}

	public void setBdname(String bdname) {
		this.bdname = bdname;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getBd() {
		return bd;
	}

	public void setBd(String bd) {
		this.bd = bd;
	}

	public String getTimeAttr() {
		return timeAttr;
	}

	public void setTimeAttr(String timeAttr) {
		this.timeAttr = timeAttr;
	}

}
