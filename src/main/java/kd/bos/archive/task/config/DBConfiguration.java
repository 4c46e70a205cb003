/*
 * Builds the database-side setup for one archive, unarchive, data-sync or data-clean task. The
 * constructor resolves a config entity by task type and rejects Elasticsearch routes. It then
 * derives the archive configs, their grouping and sort order, the source and target routes,
 * cascade relations and index definitions, which callers read through getters. The sharding
 * helpers query the XDB table manager on the source route on every call, so a caller can walk the
 * main table's shard indexes in ascending order.
 */
package kd.bos.archive.task.config;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

public final class DBConfiguration extends BaseConfiguration {
	/**
	 * Route of the archive database: null for DATACLEAN tasks, and the entity's own route when the
	 * config names cur_database.
	 */
	private DBRoute archiveRoute;

	/**
	 * Target of the data move: the archive route normally, the entity's own route for UNARCHIVE.
	 */
	private DBRoute toRoute;

	private ArchivePlugin archivePlugin;

	private List<ArchiveConfig> configs;

	private Multimap<ArchiveConfig, ArchiveConfig> multimap;

	private TreeSet<ArchiveConfig> sortKey;

	private Map<String, ArchiveConfig> reverseKeyMap;

	private ArchiveConfig mainArchiveConfig;

	private boolean isXdb;

	private ArchiveCascadeConfigEntity cascadeConfigEntity;

	private ArchiveCascadeConfigEntity parentCascadeConfigEntity;

	private List<ArchiveCascadeConfigEntity> childCascadeConfigs;

	private ArchiveIndexConfigEntity indexConfigEntity;

	private ArchiveIndexDefine[] archiveIndexDefines;

	private Date maxModifytime;

	/**
	 * Single-permit semaphore, so at most one holder at a time runs the work it guards; transient,
	 * so it is left out of serialization.
	 */
	private transient Semaphore splitTempCleanSemaphore;

	public DBConfiguration(ArchiveTaskEntity taskEntity) {
		super(taskEntity);
		this.maxModifytime = null;
		this.splitTempCleanSemaphore = new Semaphore(1);

		this.taskEntity = taskEntity;
		this.entitynumber = taskEntity.getEntitynumber();
        ArchiveEntityEntity entityEntity;
		// UNARCHIVE has no stored archive config, so one is built from the archive entity record
		// with suffix 0 and a DB route type.
		if (ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype()) {
			entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getConfigid());
			this.configEntity = new ArchiveConfigEntity();
			this.configEntity.setSuffix(0);
			// A child task (non-zero parent id) keeps its own entity number; a root task takes the
			// one recorded on the archive entity.
			if (taskEntity.getParentid() != 0L) {
				this.configEntity.setEntitynumber(taskEntity.getEntitynumber());
			} else {
				this.configEntity.setEntitynumber(entityEntity.getEntitynumber());
			}
			this.configEntity.setArchiveRoute(entityEntity.getArchiveRoute());
			this.configEntity.setRouteType(ArchiveRouteType.DB);
		} else if (ArchiveTaskTypeEnum.DATASYNC == taskEntity.getTasktype()) {
			// For DATASYNC only the archive route is taken from the loaded config, besides suffix
			// 0 and the task's own entity number.
			ArchiveConfigEntity parentEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
			this.configEntity = new ArchiveConfigEntity();
			this.configEntity.setSuffix(0);
			this.configEntity.setEntitynumber(taskEntity.getEntitynumber());
			this.configEntity.setArchiveRoute(parentEntity.getArchiveRoute());
		} else if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype()
				|| ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) {
			ArchiveConfigEntity curConfigEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
			// A child task gets a new config with its own entity number plus the loaded route,
			// logic suffix, route type and moving type; a root task uses the loaded config itself,
			// so the suffix reset below changes that loaded object.
			if (taskEntity.getParentid() != 0L) {
				this.configEntity = new ArchiveConfigEntity();
				this.configEntity.setEntitynumber(taskEntity.getEntitynumber());
				this.configEntity.setArchiveRoute(curConfigEntity.getArchiveRoute());
				this.configEntity.setLogicSuffix(curConfigEntity.getLogicSuffix());
				this.configEntity.setRouteType(curConfigEntity.getRouteType());
				this.configEntity.setMovingType(curConfigEntity.getMovingType());
			} else {
				this.configEntity = curConfigEntity;
			}
			this.configEntity.setSuffix(0);
			// With a CUSTOM filter the condition holds a plugin class name; only ARCHIVE tasks
			// pass the schedule details and the archive route joined with the logic suffix to the
			// plugin.
			if (ArchiveConfigFilterTypeEnum.CUSTOM == this.configEntity.getFilterType()) {
				this.archivePlugin = cast2ArchivePlugin(ArchiveUtil.getCondition(this.configEntity));
				if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() && this.archivePlugin != null) {
					try {
						this.archivePlugin.callScheduleInfo(taskEntity.getEntitynumber(), taskEntity.getId(),
								taskEntity.getSchedulercdid(),
								this.configEntity.getArchiveRoute() + this.configEntity.getLogicSuffix());
					} catch (Throwable e) {
						// A failing plugin callback is logged with its stack trace and swallowed,
						// so construction still goes on.
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String error = MessageFormat.format(
								"ArchiveTaskHandler callScheduleInfo error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
								new Object[] { taskEntity.getId(), taskEntity.getEntitynumber(),
										sw.toString() });
						ArchiveUtil.logError(error, e);
					}
				}
			}
		}
		ArchiveRouteType type = this.configEntity.getRouteType();
		// An ES route type cannot be served on the database path: the error is logged, published
		// to the task log and thrown, which aborts construction.
		if (type == ArchiveRouteType.ES) {
            String error = MessageFormat.format(
            "ArchiveTaskHandler Configuration init Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
            new Object[] { taskEntity.getEntitynumber(), taskEntity.getId(), BosRes.get("bos-archive", "DBConfiguration_0",
"The log form ElasticSearch storage is closed, please check the MC configuration.", new Object[0]) });
            ArchiveUtil.logInfo(error);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error,
            "MOVINGHANDLER");
            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
		}
		this.configs = this.configEntity.toArchiveConfigs();
		this.rootDT = ORMConfiguration.innerGetDataEntityType(this.entitynumber, null);
		this.route = DBRoute.of(this.rootDT.getDBRouteKey());
		// Example: an ARCHIVE config naming cur_database archives into the entity's own database,
		// while any other name becomes a route of that name.
		this.archiveRoute = (ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) ? null
				: (("cur_database".equals(this.configEntity.getArchiveRoute())) ? this.route
						: DBRoute.of(this.configEntity.getArchiveRoute()));
		// All three are derived from the same config list, and the sort keys and reverse-key map
		// read the multimap, so configs and then the multimap must be set first.
		this.multimap = this.configEntity.getGroupConfigs(this.configs);
		this.sortKey = this.configEntity.getSortConfigKey(this.multimap);
		this.reverseKeyMap = this.configEntity.getReverseKeyConfigs(this.multimap);
		// The first config is taken as the main one, and its table becomes mainTable, which
		// isXdbEntity and the sharding helpers query.
		this.mainArchiveConfig = this.configs.get(0);
		this.mainTable = this.mainArchiveConfig.getTable();
		this.cascadeConfigEntity = ArchiveCascadeConfigRepository.get().loadCascadeConfig(this.entitynumber);
		// Children are loaded only when the entity has a cascade config, and a parent only when
		// that config is not the root; otherwise they stay null.
		if (this.cascadeConfigEntity != null) {
			this.childCascadeConfigs = ArchiveCascadeConfigRepository.get().loadCascadeChildConfig(this.entitynumber);
			if (!isCascadeConfigRoot()) {
				this.parentCascadeConfigEntity = ArchiveCascadeConfigRepository.get()
						.loadCascadeConfig(this.cascadeConfigEntity.getParentnumber());
			}
		}
		this.indexConfigEntity = ArchiveIndexConfigRepository.get().loadIndexConfig(this.entitynumber);
		// One index definition is built per indices property, in the same order; with no index
		// config or an empty property list the array stays null.
		if (this.indexConfigEntity != null && this.indexConfigEntity.getIndicesProperties() != null
				&& this.indexConfigEntity.getIndicesProperties().length > 0) {
			this.archiveIndexDefines = new ArchiveIndexDefine[this.indexConfigEntity.getIndicesProperties().length];
			int i = 0;
			for (String p : this.indexConfigEntity.getIndicesProperties()) {
				this.archiveIndexDefines[i] = ArchiveUtil.createIndexDefine(p, this.rootDT);
				i++;
			}
		}
		// Routes are swapped for UNARCHIVE so data flows from the archive back to the business
		// database. Example: ARCHIVE reads from route and writes to archiveRoute, UNARCHIVE does
		// the reverse, and DATACLEAN has a null target.
		if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
			this.fromRoute = this.archiveRoute;
			this.toRoute = this.route;
		} else {
			this.fromRoute = this.route;
			this.toRoute = this.archiveRoute;
		}
		// Computed last because it needs mainTable.
		this.isXdb = isXdbEntity();
	}

	/**
	 * True only when XDB is on globally and the main table has an enabled sharding config.
	 */
	public final boolean isXdbEntity() {
		if (DB.isXDBEnable()) {
			ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(this.mainTable);
			if (mainConfig != null && mainConfig.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the smallest shard index, or -1 when XDB is off or the main table has no sharding
	 * tables.
	 */
	public final long getFirstShardingIndex() throws Exception {
		List<Long> indexList = getShardingIndexs();
		if (indexList.isEmpty()) {
			return -1L;
		}
		return indexList.get(0);
	}

	/**
	 * Finds curIndex by linear search and returns the index after it, or -1 at the end. Example
	 * with shards [0, 1, 2]: 1 gives 2 and 2 gives -1; a curIndex not in the list leaves the
	 * position at 0, so 7 gives 1. The list is fetched again on each call.
	 */
	public final long getNextShardingIndex(long curIndex) throws Exception {
		List<Long> indexList = getShardingIndexs();
		if (indexList.isEmpty()) {
			return -1L;
		}
		int size = indexList.size();
		int curSize = 0;
		for (int i = 0; i < size; i++) {
			if (indexList.get(i) == curIndex) {
				curSize = i;
				break;
			}
		}
		if (curSize < size - 1) {
			return indexList.get(curSize + 1);
		}
		return -1L;
	}

	public final List<Long> getShardingIndexs() throws Exception {
		if (DB.isXDBEnable()) {
			// The table manager runs in the XDB context of the source route, so for UNARCHIVE the
			// archive database's shards are listed; each sharding table name is parsed into its
			// shard index and the list is sorted ascending.
			return DB.__setupExtContextForUsingXdbTableManager(getFromRoute(), false, () -> {
				TableManager tm = XDBConfig.getTableManager();
				List<String> shardingTables = Arrays.asList(tm.getShardingTable(this.mainTable));
				List<Long> indexList = new ArrayList<>(1);
				shardingTables.forEach(item -> indexList.add(TableName.of(item).getShardingIndex()));
				Collections.sort(indexList);
				return indexList;
			});
		}
		// Without XDB an empty list is returned, which the two methods above turn into -1.
		return new ArrayList<>(1);
	}

	public boolean isCascadeConfigRoot() {
		return (this.cascadeConfigEntity != null && this.cascadeConfigEntity.isRoot());
	}

	public DBRoute getArchiveRoute() {
		return this.archiveRoute;
	}

	public DBRoute getToRoute() {
		return this.toRoute;
	}

	public ArchivePlugin getArchivePlugin() {
		return this.archivePlugin;
	}

	public List<ArchiveConfig> getConfigs() {
		return this.configs;
	}

	public Multimap<ArchiveConfig, ArchiveConfig> getMultimap() {
		return this.multimap;
	}

	public TreeSet<ArchiveConfig> getSortKey() {
		return this.sortKey;
	}

	public Map<String, ArchiveConfig> getReverseKeyMap() {
		return this.reverseKeyMap;
	}

	public ArchiveConfig getMainArchiveConfig() {
		return this.mainArchiveConfig;
	}

	public boolean isXdb() {
		return this.isXdb;
	}

	/**
	 * Null until a caller sets it; this class only stores and returns it.
	 */
	public void setMaxModifytime(Date maxModifytime) {
		this.maxModifytime = maxModifytime;
	}

	public Date getMaxModifytime() {
		return this.maxModifytime;
	}

	public Semaphore getSplitTempCleanSemaphore() {
		return this.splitTempCleanSemaphore;
	}

	public ArchiveCascadeConfigEntity getCascadeConfigEntity() {
		return this.cascadeConfigEntity;
	}

	/**
	 * Null when the entity has no index configuration or no indices properties.
	 */
	public ArchiveIndexDefine[] getArchiveIndexDefines() {
		return this.archiveIndexDefines;
	}

	public List<ArchiveCascadeConfigEntity> getChildCascadeConfigs() {
		return this.childCascadeConfigs;
	}

	public ArchiveCascadeConfigEntity getParentCascadeConfigEntity() {
		return this.parentCascadeConfigEntity;
	}

	public ArchiveIndexConfigEntity getIndexConfigEntity() {
		return this.indexConfigEntity;
	}

	/**
	 * Replaces the loaded index config but leaves archiveIndexDefines as built in the constructor.
	 */
	public void setIndexConfigEntity(ArchiveIndexConfigEntity indexConfigEntity) {
		this.indexConfigEntity = indexConfigEntity;
	}
}
