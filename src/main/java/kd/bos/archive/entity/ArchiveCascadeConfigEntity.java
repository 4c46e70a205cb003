/*
 * Holds one node of a cascade tree: an entity number, a parent number, a join field and a direct
 * link to the parent node. A node is a root when its parent number is null or blank, and depth is
 * found by following parent links up to a root. getSortExpandConfigs orders a list by that depth,
 * and toArchiveCascadeConfigs builds its derived list once and then returns the cached copy.
 */
package kd.bos.archive.entity;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import kd.bos.archive.ArchiveConfigUtil;

public class ArchiveCascadeConfigEntity {
	private long id;
	private String entitynumber;
	private String parentnumber;
	private String joinfield;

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

	public String getParentnumber() {
		return parentnumber;
	}

	public void setParentnumber(String parentnumber) {
		this.parentnumber = parentnumber;
	}

	public String getJoinfield() {
		return joinfield;
	}

	public void setJoinfield(String joinfield) {
		this.joinfield = joinfield;
	}

	/**
	 * Whitespace-only parent numbers also count as root, since "  " trims to length 0.
	 */
	public boolean isRoot() {
		return Objects.isNull(parentnumber) || parentnumber.trim().length() == 0;
	}

	private ArchiveCascadeConfigEntity parentCascadeConfig;

	public ArchiveCascadeConfigEntity getParentCascadeConfig() {
		return parentCascadeConfig;
	}

	public void setParentCascadeConfig(ArchiveCascadeConfigEntity parentCascadeConfig) {
		this.parentCascadeConfig = parentCascadeConfig;
	}

	private List<ArchiveCascadeConfigEntity> cascadeConfigList = null;

	public List<ArchiveCascadeConfigEntity> toArchiveCascadeConfigs() {
		// Every call takes the lock on this, so the list is built at most once; later changes to
		// the fields do not rebuild it.
		synchronized (this) {
			if (cascadeConfigList == null) {
				cascadeConfigList = ArchiveConfigUtil.toArchiveCascadeConfigs(this);
			}
		}
		return cascadeConfigList;
	}

	public TreeSet<ArchiveCascadeConfigEntity> getSortExpandConfigs(List<ArchiveCascadeConfigEntity> expandConfigList) {
		// Depth counts hops to a root, so each non-root entry needs its parent link set. Ties at
		// the same depth fall back to the entity number compared ignoring case, and entries that
		// compare equal are kept only once.
		TreeSet<ArchiveCascadeConfigEntity> sortKey = new TreeSet<>((o1, o2) -> {
			int level1 = 0;
			ArchiveCascadeConfigEntity t01 = o1;
			while (!t01.isRoot()) {
				level1++;
				t01 = t01.getParentCascadeConfig();
			}
			int level2 = 0;
			ArchiveCascadeConfigEntity t02 = o2;
			while (!t02.isRoot()) {
				level2++;
				t02 = t02.getParentCascadeConfig();
			}
			if (level1 == level2) {
				return o1.getEntitynumber().compareToIgnoreCase(o2.getEntitynumber());
			} else {
				return level1 - level2;
			}
		});
		for (ArchiveCascadeConfigEntity expandConfig : expandConfigList) {
			sortKey.add(expandConfig);
		}
		return sortKey;
	}
}
