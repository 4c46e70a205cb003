/*
 * Carries one archive configuration for an entity and turns it into ArchiveConfig objects and
 * groupings of them. Setting the route splits it into a real archive key and a logic suffix, and
 * toArchiveConfigs builds the config list once from the entity number, route and suffix. The
 * grouping methods run in sequence: getGroupConfigs files child table configs under their parent.
 * Its multimap then feeds getReverseKeyConfigs, which maps each table name to its group key, and
 * getSortConfigKey, which orders the group keys parents first.
 */
package kd.bos.archive.entity;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

public class ArchiveConfigEntity {
	private long id;
	private String entitynumber;
	private String condition;
	private String targetType;
	private String region;
	private String archiveRoute;
	/**
	 * Starts empty rather than null, so the getter returns a non-null suffix even before a route
	 * is set.
	 */
	private String logicSuffix = "";
	private int suffix;
	private ArchiveConfigFilterTypeEnum filterType;
	private ArchiveConfigMovingTypeEnum movingType;
	private ArchiveRouteType routeType;
	private String archivePlugin;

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

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		// The stored route is the real key parsed from the input, not the input itself, and the
		// suffix is overwritten here. Call setLogicSuffix afterwards to override it.
		LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRoute);
		this.archiveRoute = logicArchiveRoute.getRealArchiveKey();
		this.logicSuffix = logicArchiveRoute.getLogicSuffix();
	}

	public String getLogicSuffix() {
		return logicSuffix;
	}

	public void setLogicSuffix(String logicSuffix) {
		this.logicSuffix = logicSuffix;
	}

	public int getSuffix() {
		return suffix;
	}

	public void setSuffix(int suffix) {
		this.suffix = suffix;
	}

	public ArchiveConfigFilterTypeEnum getFilterType() {
		return filterType;
	}

	public void setFilterType(ArchiveConfigFilterTypeEnum filterType) {
		this.filterType = filterType;
	}

	public ArchiveConfigMovingTypeEnum getMovingType() {
		return movingType;
	}

	public void setMovingType(ArchiveConfigMovingTypeEnum movingType) {
		this.movingType = movingType;
	}

	public ArchiveRouteType getRouteType() {
		return routeType;
	}

	public void setRouteType(ArchiveRouteType routeType) {
		this.routeType = routeType;
	}

	public String getArchivePlugin() {
		return archivePlugin;
	}

	public void setArchivePlugin(String archivePlugin) {
		this.archivePlugin = archivePlugin;
	}

	private List<ArchiveConfig> archiveConfigs = null;

	public List<ArchiveConfig> toArchiveConfigs() {
		// The list is built lazily with a double check under a lock. It reflects the entity
		// number, route and suffix at the first call, and later setter calls do not refresh it.
		if (archiveConfigs == null) {
			synchronized (this) {
				if (archiveConfigs == null) {
					archiveConfigs = ArchiveConfigUtil.toArchiveConfigs(entitynumber, archiveRoute, this.logicSuffix);
				}
			}
		}
		return archiveConfigs;
	}

	public Multimap<ArchiveConfig, ArchiveConfig> getGroupConfigs(List<ArchiveConfig> shardingConfigs) {
		// <k,v> <parent,List<child>> <parent,parent>
		// <Key,Collection<Value>>
		Multimap<ArchiveConfig, ArchiveConfig> multimap = ArrayListMultimap.create();
		for (ArchiveConfig ac : shardingConfigs) {
			// Language, group and lk table configs are keyed by their parent, so a parent P with
			// child C gives P -> [C]. Any other config keys itself. ArrayListMultimap keeps
			// duplicates and list order within each key.
			if (ArchiveConfigUtil.isLangOrGroupTableDBConfig(ac) || ArchiveConfigUtil.isLkTableDBConfig(ac)) {
				multimap.put(((ChildrenArchiveConfig) ac).getParent(), ac);
			} else {
				multimap.put(ac, ac);
			}
		}
		return multimap;
	}

	public Map<String, ArchiveConfig> getReverseKeyConfigs(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
		// <Key,Collection<Value>>
		Map<ArchiveConfig, Collection<ArchiveConfig>> map = multimap.asMap();
		Map<String, ArchiveConfig> reverseKeyMap = new HashMap<>();
		for (Map.Entry<ArchiveConfig, Collection<ArchiveConfig>> entry : map.entrySet()) {
			ArchiveConfig key = entry.getKey();
			Collection<ArchiveConfig> values = entry.getValue();
			for (ArchiveConfig value : values) {
				// A table seen under two keys keeps the last key visited. For example, P with
				// table t_a and its child C with table t_a_l yield t_a -> P and t_a_l -> P.
				reverseKeyMap.put(value.getTable(), key);
			}
		}
		return reverseKeyMap;
	}

	public TreeSet<ArchiveConfig> getSortConfigKey(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
		// Depth is the number of ChildrenArchiveConfig hops to a non-child config, so a parent
		// sorts before its children. Equal depths are ordered by table name ignoring case, and
		// keys that compare equal are kept once.
		TreeSet<ArchiveConfig> sortKey = new TreeSet<>((o1, o2) -> {
			int level1 = 0;
			if (o1 instanceof ChildrenArchiveConfig) {
				ArchiveConfig t01 = o1;
				while (t01 instanceof ChildrenArchiveConfig) {
					level1++;
					t01 = ((ChildrenArchiveConfig) t01).getParent();
				}
			}
			int level2 = 0;
			if (o2 instanceof ChildrenArchiveConfig) {
				ArchiveConfig t02 = o2;
				while (t02 instanceof ChildrenArchiveConfig) {
					level2++;
					t02 = ((ChildrenArchiveConfig) t02).getParent();
				}
			}
			if (level1 == level2) {
				return o1.getTable().compareToIgnoreCase(o2.getTable());
			} else {
				return level1 - level2;
			}
		});
		Map<ArchiveConfig, Collection<ArchiveConfig>> map = multimap.asMap();
		for (Map.Entry<ArchiveConfig, Collection<ArchiveConfig>> entry : map.entrySet()) {
			sortKey.add(entry.getKey());
		}
		return sortKey;
	}

}
