/*
 * Maps one archive database record to a plain mutable bean whose accessors read and write fields
 * directly, with no defaults or validation beyond Java's 0 and null.
 */
package kd.bos.archive.entity;

import java.util.Date;

/**
 * An archive database (a row of t_cbs_archi_database); databaseType tells DB from ES.
 */
public class ArchiveDatabaseEntity {
	private long id;
	private String name;
	private String logicsuffix;
	private String database;
	private String archiveroute;
	/**
	 * Kept as a string rather than an enum, so any value set is returned unchanged and nothing
	 * rejects an unknown type.
	 */
	private String databaseType;
	/**
	 * Neither timestamp is filled in automatically; whoever builds the entity sets them, and the
	 * Date objects are stored as given.
	 */
	private Date createtime;
	private Date modifytime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogicsuffix() {
		return logicsuffix;
	}

	public void setLogicsuffix(String logicsuffix) {
		this.logicsuffix = logicsuffix;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getArchiveroute() {
		return archiveroute;
	}

	public void setArchiveroute(String archiveroute) {
		this.archiveroute = archiveroute;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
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
}
