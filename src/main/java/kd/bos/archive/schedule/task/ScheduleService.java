/*
 * Runs one daemon loop that, while started, walks every account returned by Accounts. For each
 * account where archiving is enabled it takes a per-account lock, loads enabled cron tasks from
 * ScheduleTaskStore and hands each task whose per-task lock it wins to CronService together with
 * that lock. start and stop flip a shared running flag, and stop also interrupts the loop's sleep
 * and shuts the executor down. submit wraps a CronTask in a ScheduleTask and runs it on that
 * executor.
 */
package kd.bos.archive.schedule.task;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.schedule.cron.CronService;
import kd.bos.archive.schedule.cron.CronTask;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.util.Accounts;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.DisCardUtil;

public final class ScheduleService implements ArchiveLogable{
	private static final ScheduleService INSTANCE = new ScheduleService();
	public static ScheduleService get() {
		return INSTANCE;
	}
	private final AtomicBoolean running = new AtomicBoolean();
	/**
	 * Pool with no core threads, so idle workers end after 60 seconds.
	 */
	private final ThreadPoolExecutor es = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	private Thread scheduleThread;
	private ScheduleService() {
		// Names worker threads archive-schedule-thread0, archive-schedule-thread1 and so on, in
		// creation order.
		es.setThreadFactory(new ThreadFactory() {
			int i = 0;
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("archive-schedule-thread"+(i++));
				return t;
			}
			
		});
	}
	
	public void start() {
		// compareAndSet means repeated start calls create only one loop thread until stop is
		// called.
		if(running.compareAndSet(false, true)) {
			log.info("Start archive schedule service...");
			scheduleThread = new Thread(ThreadLifeCycleManager.wrapRunnable(this::roundAccount));
			scheduleThread.setDaemon(true);
			scheduleThread.setName("archive-schedule-service");
			scheduleThread.start();
		}
	}
	
	public void stop() {
		if(running.compareAndSet(true, false)) {
			log.info("Stop archive schedule service...");
			// The interrupt cuts a pending sleepRoundAccount short, so the loop sees running=false
			// without waiting out a full scan interval.
			scheduleThread.interrupt();
			es.shutdown();
		}
	}
	
	/**
	 * 循环账套，以开启归档功能的账套开放归档任务的维度
	 */
	private void roundAccount() {
		// The first pass waits half the scan interval but at least 10 seconds: 30000 gives 15000
		// ms, and 12000 gives 10000 ms.
		sleepRoundAccount(Math.max(10000, ArchiveServiceConfig.getScanInterval()/2));
		CronService cs = CronService.get();
		while(running.get()) {
			for(RequestContext rc : Accounts.getAccountRequestContext()) {
				if(!running.get()) {
					return;
				}
				// Binds this account's context to the loop thread, so the enable check and task
				// query below run under that account.
				RequestContext.copyAndSet(rc);
				if(AccountEnable.isAccountEnable()) {
					// Each pass scans an account only if it wins this lock, and try-with-resources
					// closes the lock when that account's pass ends.
					try(DLock accountLock = DLock.create("/archive/cron/account/"+rc.getAccountId())){
						if(accountLock.tryLock()) {
							try {
								List<CronTask> list = ScheduleTaskStore.loadCronTaskList();
								//从cronservice中剔除可能已暂停的定时任务
								cs.removeExcludeTask(list);
								for(CronTask task : list) {
									// 锁交给cronservice持有，此处不释放
									DLock scheduledLock = DLock.createReentrant("/archive/cron/scheduledtask/"+task.getId());
									if(scheduledLock.tryLock()) {
										task.setRequestContext(rc);
										cs.addTask(task, scheduledLock);
									}
								}
							}catch(Exception e) {
								// Errors are caught and logged per account, so the remaining
								// accounts in the pass are still scanned.
								log.error("Round archive task error, tenantId="+rc.getTenantId()+", accountId="+rc.getAccountId()+":\t\n"+ e.getMessage(), e);
							}
						}
					}
				}
			}
			// The interval is re-read every round, so a configuration change applies from the next
			// sleep.
			sleepRoundAccount(ArchiveServiceConfig. getScanInterval());
		}
	}
	
	private void sleepRoundAccount(long ts) {
		try {
			Thread.sleep(ts);
		}catch(InterruptedException e) {
			// The interrupt is swallowed, and the running check in the loop decides whether to go
			// on.
			DisCardUtil.discard();
		}
	}
	/**
	 * 提交定时任务执行
	 * @param cronTask
	 */
	public void submit(CronTask cronTask) {
		es.submit(new ScheduleTask(cronTask));
	}
}
