/*
 * Runs one cron firing: it restores the task's request context, marks the task running in
 * ScheduleTaskStore and runs ArchiveService.scheduleArchiveTask on a separate thread. While that
 * thread works, the running mark is renewed every 10 seconds, and the task's marks are cleared
 * when it ends.
 */
package kd.bos.archive.schedule.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.schedule.cron.CronTask;
import kd.bos.archive.service.ArchiveService;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.DisCardUtil;

public class ScheduleTask implements Runnable, ArchiveLogable{
	private final CronTask cronTask;
	private final long id;
	public ScheduleTask(CronTask cronTask) {
		this.cronTask = cronTask;
		this.id = cronTask.getId();
	}
	@Override
	public void run() {
		// 恢复上下文
		RequestContext.copyAndSet(cronTask.getRequestContext());
		// Counted down in the worker's finally block, so the wait ends whether schedule returns or
		// throws.
		CountDownLatch cdStop = new CountDownLatch(1);
		// 开启watchdog
		ScheduleTaskStore.keepRunning(id, true);
		// 启动执行线程
		Thread executeThread = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
			try {
				schedule();
			}catch(Exception e1) {
				log.error("Archive schedule task error, id="+this.id+", accountId="+cronTask.getRequestContext().getAccountId()+":\t\n"+ e1.getMessage(), e1);
			}finally {
				cdStop.countDown();
			}
		}));
		executeThread.setName("archive-scheduletask-id"+id);
		executeThread.start();
		// 等待执行线程结束，期间维持running标记
		try {
			// Renewal passes false, so a running mark that was removed or has expired is not
			// written back.
			while(!cdStop.await(10, TimeUnit.SECONDS)) {
				// 每等待10秒，任务未结束则续期running标记
				ScheduleTaskStore.keepRunning(id, false);
			}
		}catch(InterruptedException e) {
			// An interrupt ends the wait, and the finally block still clears the marks.
			DisCardUtil.discard();
		}finally {
			ScheduleTaskStore.onStopped(id);
			log.info("Archive schedule task stopped: "+id);
		}
	}
	/**
	 * 调度此定时任务
	 */
	private void schedule() {
		// Set again because this runs on executeThread, not on the pool thread that restored the
		// context in run.
		RequestContext.copyAndSet(cronTask.getRequestContext());
		log.info("Schedule archive task: "+this.id);
		ArchiveService.scheduleArchiveTask(id);
	}

}
