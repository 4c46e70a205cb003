/*
 * Builds and runs a chain of archive stage services for one task, picking the chain from the task
 * type, the entity number and the task's stored node. start() creates a configuration, links a
 * StartService to the stage services through setNext, and calls archive() on the head; every stage
 * shares the same task entity and configuration object. Any throwable is logged, the stored status
 * is moved to FAILED, a log message is published, failure results are sent for DB archive and
 * unarchive tasks, and the dispatcher's delayScheduleRetryTask is called. On every exit the
 * finally block asks for the entity's archive config caches to be reloaded and hands the task and
 * lock back to the dispatcher.
 */
package kd.bos.archive.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.DestinationConfigFactory;
import kd.bos.archive.sync.service.SyncDataProcessService;
import kd.bos.archive.sync.service.SyncPkInsertService;
import kd.bos.archive.sync.service.SyncStructureCheckService;
import kd.bos.archive.sync.service.SyncTempCleanService;
import kd.bos.archive.sync.spi.destination.DestinationFactory;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.ConfigurationFactory;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.resultnotify.ArchiveResultEnum;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyPublish;
import kd.bos.archive.task.service.StartService;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.BarrierAbortService;
import kd.bos.archive.task.service.db.BarrierService;
import kd.bos.archive.task.service.db.DataCleanService;
import kd.bos.archive.task.service.db.DataMigrateService;
import kd.bos.archive.task.service.db.PkInsertService;
import kd.bos.archive.task.service.db.TbStructureCheckService;
import kd.bos.archive.task.service.db.TempCleanService;
import kd.bos.archive.task.service.elasticsearch.EsDataMigrateService;
import kd.bos.archive.task.service.elasticsearch.EsPkInsertService;
import kd.bos.archive.task.service.elasticsearch.EsTempCleanService;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.dlock.DLock;

public class TaskContainer {

	/**
	 * Gets the task back through onHandOver on every exit, and through delayScheduleRetryTask on
	 * failure.
	 */
	private final ArchiveService dispatcher;

	private final ArchiveTaskEntity taskEntity;

	/**
	 * The container never uses the lock itself; it only passes it to the dispatcher in onHandOver.
	 */
	private final DLock lock;

	/**
	 * Supplies the account id for the error message and is passed to both dispatcher calls.
	 */
	private final RequestContext rc;

	public TaskContainer(ArchiveService dispatcher, ArchiveTaskEntity taskEntity, DLock lock, RequestContext rc) {
		this.dispatcher = dispatcher;
		this.taskEntity = taskEntity;
		this.lock = lock;
		this.rc = rc;
	}

	/**
	 * Throwables from building or running the chain are caught here, so a caller only sees errors
	 * raised inside the catch or finally steps.
	 */
	public void start() {
		BaseConfiguration configuration = null;
		try {
			// The configuration is cast per branch, so the factory must return a
			// WriterConfiguration for ARCHIVESYNC, an ESConfiguration for the ES log case and a
			// DBConfiguration otherwise; a mismatch throws and takes the failure path.
			configuration = ConfigurationFactory.createConfig(taskEntity);
			// StartService always heads the chain, and archive() on it runs the linked successors.
			TaskServiceAbst startService = new StartService(taskEntity);
			if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVESYNC) {
				// 添加配置信息
				WriterConfiguration writerConfiguration = (WriterConfiguration) configuration;
				writerConfiguration.setDestinationConfig(
						DestinationConfigFactory.getDestinationConfig(writerConfiguration.getConfigEntity().getRegion()));
				writerConfiguration.setDestination(DestinationFactory.getDestination(writerConfiguration.getConnectionType()));
				// The connection is opened only to read the destination's database type and is
				// closed in the finally below even if that lookup throws.
				Connection connection = DBUtil.getConnection(writerConfiguration.getConnectionType(),
						writerConfiguration.getDestinationConfig().getJdbcUrl(),
						writerConfiguration.getDestinationConfig().getUsername(),
						writerConfiguration.getDestinationConfig().getPassword());
				try {
					DBType dBType = DBUtil.getDBType(connection);
					DBType routeType = DB.getDBType(writerConfiguration.getRoute());
					// True only when the destination database type equals the type of the writer's
					// route.
					writerConfiguration.setSourceDestinationSame(dBType == routeType);
				}
				finally {
					DBUtil.closeDBResources(null, null, connection);
				}
				// 如果是xdb的任务，第一次执行时（index为0），设置first sharding index
				if (writerConfiguration.isXdb() && taskEntity.getIndex() <= 0) {
					long firstIndex = writerConfiguration.getFirstShardingIndex();
					if (firstIndex != -1L) {
						ArchiveTaskRepository.get().updateIndex(taskEntity.getId(), firstIndex);
					}
				}
				
				//表结构同步服务
				TaskServiceAbst syncStructureCheckService = new SyncStructureCheckService(taskEntity, writerConfiguration);
				//主键插入服务
				TaskServiceAbst syncPkInsertService = new SyncPkInsertService(taskEntity, writerConfiguration);
				//数据处理服务
				TaskServiceAbst syncDataProcessService = new SyncDataProcessService(taskEntity, writerConfiguration);
				//数据清理服务
				TaskServiceAbst syncTempCleanService = new SyncTempCleanService(taskEntity, writerConfiguration);

				// Sync order: structure check, primary key insert, data processing, temp cleanup.
				startService.setNext(syncStructureCheckService);
				syncStructureCheckService.setNext(syncPkInsertService);
				syncPkInsertService.setNext(syncDataProcessService);
				syncDataProcessService.setNext(syncTempCleanService);
			} 
			else if(ArchiveService.isLogEntity(taskEntity.getEntitynumber()) && ESConfig.getDcESServer().isEslogEnable()) {
				ESConfiguration esConfiguration  = (ESConfiguration)configuration;
				//es主键插入
				TaskServiceAbst esDataFilterService = new EsPkInsertService(taskEntity, esConfiguration);
				//es数据迁移
				TaskServiceAbst esDataMigrateService = new EsDataMigrateService(taskEntity, esConfiguration);
				//es临时数据清理
				TaskServiceAbst esTempCleanService = new EsTempCleanService(taskEntity, esConfiguration);
				// ES order: primary key insert, migration, temp cleanup.
				startService.setNext(esDataFilterService);
				esDataFilterService.setNext(esDataMigrateService);
				esDataMigrateService.setNext(esTempCleanService);
			}
			else {
				// All seven DB services are created, but only the ones linked below for the task
				// type will run.
				DBConfiguration dbConfiguration = (DBConfiguration)configuration;
				// 表结构检查
				TaskServiceAbst tbStructureCheckService = new TbStructureCheckService(taskEntity, dbConfiguration);
				// 主键插入服务
				TaskServiceAbst pkInsertService = new PkInsertService(taskEntity, dbConfiguration);
				// 数据迁移服务
				TaskServiceAbst dataMigrateService = new DataMigrateService(taskEntity, dbConfiguration);
				// 屏障服务
				TaskServiceAbst barrierService = new BarrierService(taskEntity);
				// 屏障中止服务
				TaskServiceAbst barrierAbortService = new BarrierAbortService(taskEntity);
				// 数据清理服务
				TaskServiceAbst dataCleanService = new DataCleanService(taskEntity, dbConfiguration);
				// 临时表清理服务
				TaskServiceAbst tempCleanService = new TempCleanService(taskEntity, dbConfiguration);

				if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE
						|| taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
					// 如果是xdb的任务，第一次执行时（index为0），设置first sharding index
					if (dbConfiguration.isXdb() && taskEntity.getIndex() <= 0) {
						long firstIndex = dbConfiguration.getFirstShardingIndex();
						if (firstIndex != -1L) {
							ArchiveTaskRepository.get().updateIndex(taskEntity.getId(), firstIndex);
						}
					}
					// A task whose node is TASKSTART, TBSTRUCTCHK, PKINSERT or DATAMIGRATE runs
					// the first phase ending in the barrier abort service; any other node resumes
					// at the barrier, then data clean and temp cleanup, without migrating again.
					if (taskEntity.getTasknode() == ArchiveTaskNodeEnum.TASKSTART
							|| taskEntity.getTasknode() == ArchiveTaskNodeEnum.TBSTRUCTCHK
							|| taskEntity.getTasknode() == ArchiveTaskNodeEnum.PKINSERT
							|| taskEntity.getTasknode() == ArchiveTaskNodeEnum.DATAMIGRATE) {
						startService.setNext(tbStructureCheckService);
						tbStructureCheckService.setNext(pkInsertService);
						pkInsertService.setNext(dataMigrateService);
						dataMigrateService.setNext(barrierAbortService);
					} 
					else {
						startService.setNext(barrierService);
						barrierService.setNext(dataCleanService);
						dataCleanService.setNext(tempCleanService);
					}
				}
				else if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
					// DATACLEAN skips the structure check and ends with temp cleanup.
					startService.setNext(pkInsertService);
					pkInsertService.setNext(dataMigrateService);
					dataMigrateService.setNext(tempCleanService);
				} 
				else if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.DATASYNC) {
					// DATASYNC runs the same first phase as archiving but ends with temp cleanup
					// instead of the barrier abort service.
					startService.setNext(tbStructureCheckService);
					tbStructureCheckService.setNext(pkInsertService);
					pkInsertService.setNext(dataMigrateService);
					dataMigrateService.setNext(tempCleanService);
				}
			}
			// For a DB task type matching none of the branches, startService has no successor and
			// runs alone.
			startService.archive();
		} 
		catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format(
					"ArchiveTaskHandler handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", taskEntity.getId(),
					rc.getAccountId() + "#" + taskEntity.getEntitynumber(), sw.toString());
			ArchiveUtil.logError(error, e);
			// The status check reads the stored task rather than the in-memory entity that the
			// stages may have moved on from.
			ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
			// The status the row is expected to hold is passed along: UNEXECUTED becomes FAILED,
			// and any other current status is passed as EXECUTING.
			if (ArchiveTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
				ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ArchiveTaskStatusEnum.UNEXECUTED,
						ArchiveTaskStatusEnum.FAILED);
			} 
			else {
				ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING,
						ArchiveTaskStatusEnum.FAILED);
			}
			ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error,"MOVINGHANDLER");

			// If the configuration was never created it is null, the instanceof test fails, and no
			// failure result is sent.
			if ((ArchiveTaskTypeEnum.ARCHIVE == curTaskEntity.getTasktype() || ArchiveTaskTypeEnum.UNARCHIVE == curTaskEntity.getTasktype())
					&& configuration instanceof DBConfiguration) {
				// The reported route is the archive route with the logic suffix appended, for
				// example "r1" plus "_a" gives "r1_a".
				String archiveRoute = configuration.getConfigEntity().getArchiveRoute()
						+ configuration.getConfigEntity().getLogicSuffix();
				ArchiveTaskEntity rootTaskEntity = taskEntity;
				// A root id of 0 or equal to the task's own id means this task is its own root; if
				// loading the root returns null, an empty root entity number is reported.
				if (taskEntity.getRootid() != 0L && taskEntity.getRootid() != taskEntity.getId()) {
					rootTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getRootid());
				}
				// The same FAILED result goes both to the direct notifier and to the message
				// publisher, with 0 as the final count.
				DBArchiveResultNotifier.fireArchiveResultNotify(ArchiveResultEnum.FAILED.name(), taskEntity.getEntitynumber(),
						null != rootTaskEntity ? rootTaskEntity.getEntitynumber() : "", taskEntity.getId(), taskEntity.getSchedulercdid(),
						archiveRoute, 0L);
				ArchiveResultNotifyPublish.get().publishResultNotify(ArchiveResultEnum.FAILED.name(), taskEntity.getEntitynumber(),
						null != rootTaskEntity ? rootTaskEntity.getEntitynumber() : "", taskEntity.getId(), taskEntity.getSchedulercdid(),
						archiveRoute, 0L);
			}
			ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(),
					taskEntity.getId()));
			// The return still runs the finally block, so the hand-over happens after the retry is
			// scheduled.
			dispatcher.delayScheduleRetryTask(taskEntity, rc);
			return;
		} 
		finally {
			// 退出时通知配置缓存重新载入
			DBArchiveManager.get().notifyReloadArchiveConfig(taskEntity.getEntitynumber());
			DBArchiveManager.get().notifyReloadArchiveIndexConfig(taskEntity.getEntitynumber());
			// The task and lock go back to the dispatcher with true on every path.
			dispatcher.onHandOver(taskEntity, lock, rc, true);
			ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler onHandOver,entitynumber:{0}, taskId:{1}",
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
	}
}
