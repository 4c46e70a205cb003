/*
 * Builds archive table configurations for an entity by walking its ORM metadata. toArchiveConfigs
 * creates the root table config, adds tracker and write-back snapshot child configs when the
 * entity's link set names those tables, then hands off to the two collectShardingConfig overloads.
 * Those overloads recurse through entry, multi-basedata and localized properties and append to one
 * shared list. Setter calls on ChildrenArchiveConfig mark each child's kind, and the
 * is...TableDBConfig predicates read that kind back. Cascade configs are gathered depth-first from
 * their repository, and an index config is built from the stored index properties.
 */
package kd.bos.archive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

public class ArchiveConfigUtil {

	/**
	 * Entity-layer classes and methods are looked up by name once in the static block and then
	 * used through reflection; any lookup failure is wrapped and thrown, so class initialization
	 * fails.
	 */
	private static Class<?> linkEntryType;
	private static Class<?> mulBasedataPropType;
	private static Method getLinkSet;
	private static Method getTrackerTable;
	private static Method getWbSnapTable;
	static {
		try {
			linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
			mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
			getLinkSet = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getLinkSet", String.class);

			Class<?> ecls = Class.forName("kd.bos.entity.LinkSetElement");
			getTrackerTable = ecls.getMethod("getTrackerTable");
			getWbSnapTable = ecls.getMethod("getWbSnapTable");
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Returns configs with each parent ahead of its children, starting with the root table;
	 * archiveRoute may be null, in which case no real archive key is set.
	 */
	public static List<ArchiveConfig> toArchiveConfigs(String entitynumber, String archiveRoute, String logicSuffix) {
		LogicArchiveRoute logicArchiveRoute = null;
		if(archiveRoute != null)
			logicArchiveRoute = LogicArchiveRoute.of(archiveRoute);

		// Example: with logicSuffix null and a route whose logic suffix is "_a1", the root archive
		// table becomes the table alias plus "_a1".
		if(logicSuffix == null && logicArchiveRoute != null)
			logicSuffix = logicArchiveRoute.getLogicSuffix();
		List<ArchiveConfig> ret = new ArrayList<ArchiveConfig>(10);
		IDataEntityType dt = ORM.create().getDataEntityType(entitynumber);
		// The root config is named by the lowercased entity name, and child names below extend it
		// with '.' segments.
		ArchiveConfig rootConfig = ArchiveConfig.table(
				dt.getName().toLowerCase(),
				dt.getAlias(), dt.getAlias() + logicSuffix,
				logicArchiveRoute != null ? logicArchiveRoute.getRealArchiveKey() : null, 0,
				dt.getPrimaryKey().getAlias());
		ret.add(rootConfig);

		try {
			// getLinkSet is static, so it is invoked with a null target; a null result means only
			// the property walk below adds children.
			Object linkSet = getLinkSet.invoke(null, entitynumber);
			if (linkSet != null) {
				String tc = (String) getTrackerTable.invoke(linkSet);
				// The write-back snapshot table is looked at only when a non-blank tracker table
				// exists, and its config hangs under the tracker config rather than the root.
				if (tc != null && tc.trim().length() > 0) {
					tc = tc.trim().toLowerCase();
					ArchiveConfig tcConfig = ArchiveConfig.childrenTable(dt.getName().toLowerCase() + ".track",
							tc, tc + logicSuffix, "FTBillId", dt.getPrimaryKey().getAlias(), rootConfig, "FID");
					((ChildrenArchiveConfig) tcConfig).setTcTableConfig();
					String wb = (String) getWbSnapTable.invoke(linkSet);
					ret.add(tcConfig);
					if (wb != null && wb.trim().length() > 0) {
						wb = wb.trim().toLowerCase();
						ArchiveConfig wbConfig = ArchiveConfig.childrenTable(
								dt.getName().toLowerCase() + ".wb", wb,
								wb + logicSuffix, "FID", "FID", tcConfig, "FEntryId");
						((ChildrenArchiveConfig) wbConfig).setWbTableConfig();
						ret.add(wbConfig);
					}
				}
			}
		} catch (Exception e) {
			// Reflection failures, including exceptions thrown inside the invoked methods, are
			// rethrown wrapped.
			throw ExceptionUtil.wrap(e);
		}

		collectShardingConfig(dt, true, rootConfig, logicSuffix, ret);
		return ret;
	}

	/**
	 * For a non-root type, first adds a config for the type's own table under parent, then looks
	 * the same dotted name up through ORM for its key field. Then scans every property, collecting
	 * table groups into a set and nested children into childList, and appends one extension config
	 * per distinct group ahead of the nested children.
	 */
	private static void collectShardingConfig(IDataEntityType dt, boolean rootDT, ArchiveConfig parent,
			String logicSuffix, List<ArchiveConfig> list) {
		ArchiveConfig currentLevelShardingConfig = parent;
		if (!rootDT) {
			String pkField = dt.getParent().getPrimaryKey().getAlias();
			String childrenName = parent.getName() + '.' + dt.getName().toLowerCase();
			ArchiveConfig children = ArchiveConfig.childrenTable(childrenName, dt.getAlias(), dt.getAlias() + logicSuffix,
					pkField, pkField, parent,
					ORM.create().getDataEntityType(childrenName).getPrimaryKey().getAlias());
			list.add(children);
			currentLevelShardingConfig = children;
		}

		List<ArchiveConfig> childList = new ArrayList<ArchiveConfig>(10);
		// A set, so several properties in the same group yield a single extension table.
		Set<String> tableGroupSet = new HashSet<String>();
		DataEntityPropertyCollection dps = dt.getProperties();
		int n = dps.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty dp = dps.get(i);
			collectShardingConfig(dp, tableGroupSet, currentLevelShardingConfig, logicSuffix, childList);
		}
		String pkField = dt.getPrimaryKey().getAlias();
		// Example: a root type named Bill with alias t_bill and groups A and L yields tables
		// t_bill_A and t_bill_L, plus the suffix, both named bill; HashSet order decides which
		// comes first.
		String name = rootDT ? dt.getName().toLowerCase() : parent.getName() + '.' + dt.getName().toLowerCase();
		for (String ext : tableGroupSet) {
			ArchiveConfig extConfig = ArchiveConfig.childrenTable(name,
					dt.getAlias() + '_' + ext, dt.getAlias() + '_' + ext + logicSuffix, pkField, pkField,
					currentLevelShardingConfig, ORM.create().getDataEntityType(name).getPrimaryKey().getAlias());
			setAttr(extConfig);
			list.add(extConfig);
		}
		if (!childList.isEmpty())
			list.addAll(childList);
	}

	/**
	 * A localized collection adds group "L". An entry collection with a non-blank alias either
	 * adds a link-table config or recurses into its item type. A multi-basedata collection with a
	 * non-blank alias also recurses. Any other property that is neither complex nor accepted by
	 * ORMUtil.isDbIgnoreRefBaseData adds its table group.
	 */
	private static void collectShardingConfig(IDataEntityProperty dp, Set<String> tableGroupSet,
			ArchiveConfig currentLevelShardingConfig, String logicSuffix, List<ArchiveConfig> childList) {
		if (dp instanceof ICollectionProperty) {
			if (dp instanceof DynamicLocaleProperty) {
				tableGroupSet.add("L");
			}else {
				IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
				if (IEntryType.class.isAssignableFrom(itemDT.getClass()) && itemDT.getAlias() != null
						&& itemDT.getAlias().trim().length() > 0) {
					Class<?> cls = itemDT.getClass();
					// Link entries are not recursed into; they get one config flagged as a link
					// table, keyed on the entry parent's primary key.
					if (linkEntryType.isAssignableFrom(cls)) {
						String pkField = itemDT.getParent().getPrimaryKey().getAlias();
						String childrenName = currentLevelShardingConfig.getName() + '.'
								+ itemDT.getName().toLowerCase();
						ArchiveConfig children = ArchiveConfig.childrenTable(childrenName, itemDT.getAlias(),
								itemDT.getAlias() + logicSuffix, pkField, pkField, currentLevelShardingConfig,
								ORM.create().getDataEntityType(childrenName).getPrimaryKey().getAlias());
						((ChildrenArchiveConfig) children).setLkTableConfig();
						childList.add(children);

					}else
						collectShardingConfig(itemDT, false, currentLevelShardingConfig, logicSuffix, childList);
				}
				if (mulBasedataPropType.isAssignableFrom(dp.getClass()) && itemDT.getAlias() != null
						&& itemDT.getAlias().trim().length() > 0) {
					collectShardingConfig(itemDT, false, currentLevelShardingConfig, logicSuffix, childList);
				}
			}
		} else if (!(dp instanceof IComplexProperty)
				&& !ORMUtil.isDbIgnoreRefBaseData(dp)) {
			// db-ignored properties still contribute their table group
			if (ORMUtil.isDbIgnore(dp)) {
			}
			String tableGroup = dp.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				// Upper-casing makes groups "a" and "A" share one extension table with suffix _A.
				tableGroupSet.add(tableGroup.toUpperCase());
			}
		}
	}

	/**
	 * Tables ending in "_l", in any case, are flagged as language tables, and every other extension
	 * table as a group table.
	 */
	private static void setAttr(ArchiveConfig sc) {
		if (sc.getTable().toLowerCase().endsWith("_l")) {
			((ChildrenArchiveConfig) sc).setLangTableConfig();
		}else {
			((ChildrenArchiveConfig) sc).setGroupTableConfig();
		}
	}

	/**
	 * These predicates return false for any config that is not a ChildrenArchiveConfig.
	 */
	public static boolean isLangOrGroupTableDBConfig(ArchiveConfig sc) {
		return isLangTableDBConfig(sc) || isGroupTableDBConfig(sc);
	}

	public static boolean isLangTableDBConfig(ArchiveConfig sc) {
		return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig)sc).isLangTableConfig();
	}

	public static boolean isGroupTableDBConfig(ArchiveConfig sc) {
		return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig)sc).isGroupTableConfig();
	}

	public static boolean isTcTableDBConfig(ArchiveConfig sc) {
		return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig)sc).isTcTableConfig();
	}

	public static boolean isWbTableDBConfig(ArchiveConfig sc) {
		return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig)sc).isWbTableConfig();
	}

	public static boolean isLkTableDBConfig(ArchiveConfig sc) {
		return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig)sc).isLkTableConfig();
	}

	/**
	 * Returns the given config first, then every descendant loaded from the repository in
	 * depth-first pre-order, each linked to its parent.
	 */
	public static List<ArchiveCascadeConfigEntity> toArchiveCascadeConfigs(ArchiveCascadeConfigEntity cascadeConfig) {
		List<ArchiveCascadeConfigEntity> ret = new ArrayList<>();
		ret.add(cascadeConfig);
		collectCascadeConfigList(ret, cascadeConfig);
		return ret;
	}

	private static void collectCascadeConfigList(List<ArchiveCascadeConfigEntity> cascadeConfigList,
			ArchiveCascadeConfigEntity cascadeConfig) {
		List<ArchiveCascadeConfigEntity> childCascadeConfigs = ArchiveCascadeConfigRepository.get()
				.loadCascadeChildConfig(cascadeConfig.getEntitynumber());
		for (ArchiveCascadeConfigEntity cascadeConfigEntity : childCascadeConfigs) {
			// The parent link is set before recursing, so every entry in the list already knows
			// its parent.
			cascadeConfigEntity.setParentCascadeConfig(cascadeConfig);
			cascadeConfigList.add(cascadeConfigEntity);
			collectCascadeConfigList(cascadeConfigList, cascadeConfigEntity);
		}
	}

	/**
	 * Returns null when no index config is stored or it lists no properties. Otherwise builds one
	 * index define per property against the root type and keeps each define's field in the same
	 * order. It also records whether the archive primary-key table already exists on the entity's
	 * database route.
	 */
	public static ArchiveIndexConfig toArchiveIndexConfig(String entitynumber) {
		ArchiveIndexConfigEntity indexConfigEntity = ArchiveIndexConfigRepository.get()
				.loadIndexConfig(entitynumber);
		if (indexConfigEntity != null && indexConfigEntity.getIndicesProperties() != null
				&& indexConfigEntity.getIndicesProperties().length > 0) {
			IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
			String tableName = rootDT.getAlias();
			ArchiveIndexDefine[] archiveIndexDefines = null;
			String[] indexFields = null;
			archiveIndexDefines = new ArchiveIndexDefine[indexConfigEntity.getIndicesProperties().length];
			indexFields = new String[indexConfigEntity.getIndicesProperties().length];
			int i = 0;
			for (String p : indexConfigEntity.getIndicesProperties()) {
				archiveIndexDefines[i] = ArchiveUtil.createIndexDefine(p, rootDT);
				indexFields[i] = archiveIndexDefines[i].getField();
				i++;
			}
			boolean indexTbExists = false;
			if (indexFields != null) {
				indexTbExists = DB.exitsTableForManager(DBRoute.of(rootDT.getDBRouteKey()),
						ArchiveName.of(tableName).getArchivePkTable());
			}

			ArchiveIndexConfig indexConfig = new ArchiveIndexConfig(tableName, indexFields);
			indexConfig.setIndexTbExists(indexTbExists);
			return indexConfig;
		}
		return null;

	}

}
