/*
 * Runs the cross-move node of a split task. archiveInit ensures one CROSS subtask row exists per
 * configured table, and skips tables that already have one. doMove loads the subtasks still
 * unexecuted and runs a SyncSplitMoveWork for each, one after another or on a thread pool
 * depending on the parallel setting. Each work reports through a SubTaskProgress tied to the
 * shared mp. A paused work makes doMove return true; failures or subtasks left unclosed throw, and
 * otherwise the node is marked complete and returns false.
 */
package kd.bos.archive.sync.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.service.parallel.ArchiveThreadPool;
import kd.bos.archive.sync.service.split.work.SyncSplitMoveWork;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.db.split.move.work.SplitMoveWorkRunner;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.Threads;

public class SyncSplitCrossMoveService extends SplitTaskServiceAbst {

	protected WriterConfiguration configuration;

	/**
	 * 同步模式
	 * @param configuration 写入配置
	 */
	public SyncSplitCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE);
		this.configuration = configuration;
	}

	@Override
	protected void archiveInit() throws SQLException {
		// Base initialisation runs before any subtask row is created.
		super.archiveInit();
		// 创建历史库迁移任务子任务
		for (ArchiveConfig archiveConfig : configuration.getConfigs()) {
			// The existence check makes re-running init idempotent: a restarted task keeps its
			// existing subtask rows and their progress.
			if (!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(), archiveConfig.getTable(),
					ArchiveSubTaskTypeEnum.CROSS)) {
				ArchiveSubTaskRepository.get().insertSubTask(
						splitTaskEntity.getId(),
						archiveConfig.getTable(),
						configuration.getEntitynumber(),
						ArchiveSubTaskTypeEnum.CROSS);
			}
		}
	}

	@Override
	public boolean doArchive() throws Exception {
		return this.doMove(ArchiveSubTaskTypeEnum.CROSS);
	}

	protected boolean doMove(ArchiveSubTaskTypeEnum subTaskTypeEnum) throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove begin,entitynumber:{0}, taskId:{1}, tasknode:{2}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		
		// 开始迁移实体主表、子表数据。
		if (ArchiveServiceConfig.isEnableParallel()) {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_0", "Migrate Data in Parallel"));
		} else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_1", "Serial Migration of Data"));
		}
		mp.store();

		// 获取未执行完成的子任务列表
		List<ArchiveSubTaskEntity> subTaskEntities = ArchiveSubTaskRepository.get().loadUnexecutedSubTaskList(splitTaskEntity.getId(), subTaskTypeEnum);
		// No unexecuted subtasks but some still unclosed is treated as an error; with none
		// unclosed, both loops do nothing and the flow falls through to the final checks.
		if (subTaskEntities.isEmpty()) {
			if (ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum) > 0) {
				throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "There are unfinished migration subtasks."));
			} else {
				ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}",
						splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), subTaskEntities.size(), taskNodeEnum.getKey()));
			}
		}
		boolean isPaused = false;
		if (!ArchiveServiceConfig.isEnableParallel()) {
			// Serial mode stops at the first pause, leaving later subtasks unexecuted, and skips
			// storing the paused subtask's progress.
			for (ArchiveSubTaskEntity subTask: subTaskEntities) {
				SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(), subTask.getProgresssign(), mp);
				sp.setProgressType(getProgressType());
				SyncSplitMoveWork moveWork = new SyncSplitMoveWork(splitTaskEntity, subTask, configuration, sp);
				isPaused = moveWork.doWork();
				if (isPaused) {
					break;
				}
				// The recorded SQL is cleared before the finished subtask's progress is stored
				// without forcing.
				sp.setExecSql(null);
				sp.store(false);
			}
		} else {
			try {
				// 并发处理当前表历史库子表迁移任务
				try (ArchiveThreadPool threadPool = new ArchiveThreadPool()) {
					threadPool.setTable(configuration.getMainTable());
					threadPool.setName("ARCHIVE-SplitParallelThread-");
					threadPool.start();
					// Futures are kept in submission order, so results are collected in the same
					// order as the subtasks.
					List<Future<Boolean>> futureList = new ArrayList<>(subTaskEntities.size());
					for (ArchiveSubTaskEntity subTask: subTaskEntities) {
						SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(), subTask.getProgresssign(), mp);
						sp.setProgressType(getProgressType());
						Future<Boolean> future = threadPool.submit(Threads.wrapCallable(
								new SplitMoveWorkRunner(new SyncSplitMoveWork(splitTaskEntity, subTask, configuration, sp), subTask)));
						futureList.add(future);
					}

					boolean isException = false;
					String runtimeException = "";
					// After the first failure the remaining futures are cancelled; after a pause
					// the rest are still awaited but their pause flags are ignored, so one pause
					// marks the whole run paused.
					for (Future future : futureList) {
						try {
							if (isException) {
								future.cancel(true);
							} else if (!isPaused) {
								isPaused = (Boolean) future.get();
							} else {
								future.get();
							}
						} catch (Throwable e) {
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String error = MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), isException, sw.toString());
							ArchiveUtil.logError(error, e);
							ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
							if (!isException) {
								runtimeException = sw.toString();
								isException = true;
							}
						}
					}
					// The pool is shut down and polled every 200 ms until it terminates, so no
					// worker is still running when the failure is rethrown.
					if (isException) {
						// 线程池关闭
						threadPool.shutdown();
						// 等待所有任务完成。
						while (!threadPool.isTerminated()) {
							Thread.sleep(200);
						}
						throw new RuntimeException(runtimeException);
					}
				}
			} finally {
				// Thread-local state is released whether the parallel branch finishes, pauses or
				// throws.
				ThreadLocals.release();
			}
		}
		// A pause returns true, so the node stays and a later run resumes the open subtasks.
		if (isPaused) {
			return true;
		}
		// Final guard: a silently unfinished subtask leaves rows unclosed, and this turns that into
		// a failure. Returns false otherwise.
		long unclosed = ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum);
		if (unclosed > 0) {
			throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2", "There are unfinished migration subtasks."));
		}

		// The completion text includes the node's display value, and it is stored only after the
		// unclosed-subtask check has passed.
		mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3", "{0} Migration Completed", taskNodeEnum.getValue()));
		mp.store();
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitCrossMoveService doMove end,entitynumber:{0}, taskId:{1}, tasknode:{2}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		return false;
	}
}
