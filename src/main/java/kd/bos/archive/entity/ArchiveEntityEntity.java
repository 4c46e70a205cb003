/*
 * Mutable record of an entity number, its archive route and route type, two long counters and a
 * creation date; the getters and setters store values unchanged.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.db.archive.ArchiveRouteType;

public class ArchiveEntityEntity {
	private long id;
	private String entitynumber;
	/**
	 * Unlike ArchiveConfigEntity, the route is stored as given, with no parsing into a real key
	 * and logic suffix.
	 */
	private String archiveRoute;
	/**
	 * Both counters are plain longs set from outside; nothing here increments them or keeps them
	 * non-negative.
	 */
	private long archivecount;
	private long reversecount;
	private Date createtime;
	private ArchiveRouteType routeType;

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

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}

	public long getArchivecount() {
		return archivecount;
	}

	public void setArchivecount(long archivecount) {
		this.archivecount = archivecount;
	}

	public long getReversecount() {
		return reversecount;
	}

	public void setReversecount(long reversecount) {
		this.reversecount = reversecount;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public ArchiveRouteType getRouteType() {
		return routeType;
	}

	public void setRouteType(ArchiveRouteType routeType) {
		this.routeType = routeType;
	}

}
