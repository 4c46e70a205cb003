/*
 * Implements ArchiveConfigLoader by turning stored archive entity and index config rows into
 * ArchiveConfig and ArchiveIndexConfig objects through ArchiveConfigUtil. loadAll and load read
 * entity rows from ArchiveEntityRepository; toArchiveConfig then converts each one, logging and
 * skipping any that throw so the rest still load. loadIndexAll and loadIndex do the same for index
 * configs, but without catching conversion errors. Results go into HashSets, so items equal by
 * equals are merged. runWithDBAccessible installs the given request context, wraps the runnable
 * with it and an archive operation context, and hands it to a thread pool.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {
	private static final Log log = LogFactory.getLog(ArchiveConfigLoaderImpl.class);

	public Set<ArchiveConfig> loadAll() {
		// Null condition and parameters make the repository load every archive entity row.
		List<ArchiveEntityEntity> entityList = ArchiveEntityRepository.get().loadArchiveEntityList(null, null);
		return this.toArchiveConfig(entityList);
	}

	public Set<ArchiveConfig> load(String entityName) {
		String condition = " fentitynumber = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityName);
		List<ArchiveEntityEntity> entityList = ArchiveEntityRepository.get().loadArchiveEntityList(condition,
				paramList);

		// Every row returned for the name is converted; no rows give an empty set.
		return this.toArchiveConfig(entityList);
	}

	private Set<ArchiveConfig> toArchiveConfig(List<ArchiveEntityEntity> entityList) {
		Set<ArchiveConfig> set = new HashSet<>();

		for (ArchiveEntityEntity entityEntity : entityList) {
			// Stays null when conversion throws, so the null check below skips that entity.
			List<ArchiveConfig> list = null;

			try {
				list = ArchiveConfigUtil.toArchiveConfigs(entityEntity.getEntitynumber(),
						entityEntity.getArchiveRoute(), null);
			} catch (EntityNotExistsException e) {
				// A missing entity is logged with its own message and the loop continues; the
				// general catch below logs any other Exception the same way.
				ArchiveUtil.logError(String.format("ArchiveConfigUtil, entity: %s not exists", entityEntity.getEntitynumber()), e);
			} catch (Exception e) {
				ArchiveUtil.logError(String.format("ArchiveConfigUtil, toArchiveConfigs occur error, entiy: %s",
						entityEntity.getEntitynumber()), e);
			}

			// A null result from conversion is skipped too.
			if (list != null) {
				set.addAll(list);
			}
		}

		return set;
	}

	public Set<ArchiveIndexConfig> loadIndexAll() {
		List<ArchiveIndexConfigEntity> indexConfigEntityList = ArchiveIndexConfigRepository.get()
				.loadIndexConfigList(null, null);
		return this.toArchiveIndexConfig(indexConfigEntityList);
	}

	public ArchiveIndexConfig loadIndex(String entityName) {
		ArchiveIndexConfigEntity indexConfigEntity = ArchiveIndexConfigRepository.get().loadIndexConfig(entityName);
		// Returns null when no index config row exists, before ArchiveConfigUtil is called.
		if (indexConfigEntity == null) {
			return null;
		}

		// Only the row's entity number reaches ArchiveConfigUtil; its other fields are not used
		// here.
		return ArchiveConfigUtil
				.toArchiveIndexConfig(indexConfigEntity.getEntitynumber());
	}

	private Set<ArchiveIndexConfig> toArchiveIndexConfig(List<ArchiveIndexConfigEntity> indexConfigEntityList) {
		Set<ArchiveIndexConfig> set = new HashSet<>();

		// Exceptions from conversion are not caught in this loop, so one failing entry ends
		// loadIndexAll with that exception.
		for (ArchiveIndexConfigEntity indexConfigEntity : indexConfigEntityList) {
			ArchiveIndexConfig indexConfig = ArchiveConfigUtil
					.toArchiveIndexConfig(indexConfigEntity.getEntitynumber());
			// Null conversions are dropped from the set.
			if (indexConfig != null) {
				set.add(indexConfig);
			}
		}

		return set;
	}

	public String getEntityMainTable(String entityName) {
		// Returns the alias of the ORM data entity type for the name.
		return ORM.create().getDataEntityType(entityName).getAlias();
	}

	@Override
	public void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo) {
		// The installed context is closed when the try block ends, which is as soon as executeOnce
		// returns; the RequestContext read below is carried into the task by
		// RequestContextRunnable.
		try (AutoCloseable ac = requestContextInfo.setupThreadRequestContext()) {
			// Read after setup so it holds the context just installed on this thread.
			RequestContext rc = (RequestContext) RequestContextInfo.getRequestContext();
			OperationContext oc = new OperationContext();
			oc.setAppId("archive");
			// The RequestContextRunnable carrying the request and archive operation contexts is
			// itself wrapped by ThreadLifeCycleManager before it is queued.
			runnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(runnable, rc, oc));
			ThreadPools.executeOnce("runWithDBAccessible", runnable);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
