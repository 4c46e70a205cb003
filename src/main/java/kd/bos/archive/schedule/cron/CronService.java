/*
 * Holds scheduled cron tasks per tenant and account, and runs one daemon thread that checks them
 * once a minute and submits due ones to ScheduleService. addTask and removeTask resolve the
 * account's map from the current RequestContext, while the cron thread walks every account's map.
 * Each added task keeps a distributed lock in a map keyed by task id, and the lock is closed when
 * the task is removed. Tasks are kept only while the service is running, so startService must come
 * first. stopService removes every task, marking each stopped in ScheduleTaskStore, and then
 * clears all state.
 */
package kd.bos.archive.schedule.cron;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.schedule.task.ScheduleService;
import kd.bos.archive.schedule.task.ScheduleTaskStore;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.util.DisCardUtil;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

public final class CronService implements ArchiveLogable {

  private static final CronService INSTANCE = new CronService();

  public static CronService get() {
    return INSTANCE;
  }

  /**
   * tenantId#accountId -> (taskId -> CronTask)
   */
  private final Map<String, Map<Long, CronTask>> accountScheduledTaskMap = new ConcurrentHashMap<>();

  private final AtomicBoolean running = new AtomicBoolean();

  private Thread cronThread;

  private Map<Long, DLock> scheduledTaskLockMap = new ConcurrentHashMap<>();

  private CronService() {
  }

  /**
   * The key comes from the caller's RequestContext, so a call made without the right tenant and
   * account context works on a different map.
   */
  private Map<Long, CronTask> getScheduledTaskMap() {
    RequestContext rc = RequestContext.get();
    String key = rc.getTenantId() + '#' + rc.getAccountId();
    Map<Long, CronTask> ret = accountScheduledTaskMap.get(key);
    if (ret == null) {
      ret = accountScheduledTaskMap.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }
    return ret;
  }

  /**
   * Removes every task of the current account whose id is not in excludes; an empty list removes
   * them all.
   */
  public void removeExcludeTask(List<CronTask> excludes) {
    if (!running.get()) {
      return;
    }
    Set<Long> ids = new HashSet<>(excludes.size());
    for (CronTask task : excludes) {
      ids.add(task.getId());
    }
    // Iterates a snapshot of the ids so removals do not run against the live key set.
    for (long id : new ArrayList<>(getScheduledTaskMap().keySet())) {
      if (!ids.contains(id)) {
        removeTask(id, true);
      }
    }
  }

  /**
   * Passing checkRunning false lets a caller remove a task even when the service is stopped.
   */
  public void removeTask(long id, boolean checkRunning) {
    if (checkRunning && !running.get()) {
      return;
    }
    removeTask(getScheduledTaskMap(), id);
  }

  private void removeTask(Map<Long, CronTask> scheduledTaskMap, long id) {
    CronTask task = scheduledTaskMap.remove(id);
    if (task != null) {
      log.info("Remove archive cron task: " + task);
      // Marks the task stopped in ScheduleTaskStore, then closes the lock taken in addTask.
      ScheduleTaskStore.markStop(id);
      log.info("Archive cron task removed: " + task);
      scheduledTaskLockMap.remove(id).close();
    }
  }

  /**
   * Keeps scheduledLock with a newly added task; a lock that is not kept, since the task is
   * already added or the service is not running, is released here.
   */
  public void addTask(CronTask task, DLock scheduledLock) {
    if (!running.get()) {
      scheduledLock.close();
      return;
    }
    long id = task.getId();
    Map<Long, CronTask> scheduledTaskMap = getScheduledTaskMap();
    CronTask existedTask = scheduledTaskMap.get(id);
    if (existedTask == null) {
      log.info("Add cron task: " + task);
      // The lock is stored before the task becomes visible to the cron thread.
      scheduledTaskLockMap.put(id, scheduledLock);
      scheduledTaskMap.put(id, task);
    } else {
      scheduledLock.close();
      if (!existedTask.getExpr().equals(task.getExpr())) {
        log.info("Update cron task: " + existedTask + "->" + task);
        // Only the expression is updated; the existing task keeps its id, time window, request
        // context and lock.
        existedTask.resetExpr(task.getExpr());
      }
    }
  }

  public void startService() {
    if (this.running.compareAndSet(false, true)) {
      log.info("Start archive cron service...");
      // compareAndSet ensures only one cron thread is created per start.
      cronThread = new Thread() {
        @Override
        public void run() {
          roundTask();
        }
      };
      this.cronThread.setDaemon(true);
      this.cronThread.setName("archive-cron-service");
      this.cronThread.start();
    }
  }

  public void stopService() {
    if (this.running.compareAndSet(true, false)) {
      log.info("Stopping archive cron service...");
      // Interrupting ends any sleep between rounds; the loop then sees running false and exits.
      cronThread.interrupt();
      try {
        for (Map<Long, CronTask> scheduledTaskMap : accountScheduledTaskMap.values()) {
          for (long id : new ArrayList<>(scheduledTaskMap.keySet())) {
            removeTask(scheduledTaskMap, id);
          }
        }
        log.info("Archive cron service stopped.");
      } finally {
        // Runs in finally, so both maps are emptied even if removing a task throws.
        accountScheduledTaskMap.clear();
        scheduledTaskLockMap.clear();
      }
    }
  }

  /**
   * Runs once per minute. A task fires when its next time from the minute start on falls within that
   * minute and the minute lies strictly inside the task's start and end window. For example, with
   * beginTime at 10:05, an expression due at 10:05 fires, one due at 10:06 waits for the next round.
   * A task that fails (a bad expression, no start or end time) is logged and skipped.
   */
  private void roundTask() {
    long minuteTS = 60 * 1000L;
    // Rounds are aligned to whole minutes: starting at 10:05:37 gives a first beginTime of
    // 10:05:00.
    ZonedDateTime beginTime = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    while (running.get()) {
      long ts = System.currentTimeMillis();
      ZonedDateTime nextBeginTime = beginTime.plusMinutes(1);
      // 依次遍历每个租户的任务
      for (Map<Long, CronTask> scheduledTaskMap : new ArrayList<>(
          accountScheduledTaskMap.values())) {
        // 遍历租户的每个任务
        for (CronTask task : new ArrayList<>(scheduledTaskMap.values())) {
          if (!running.get()) {
            return;
          }
          try {
            Date startTime = task.getStartTime();
            Date endTime = task.getEndTime();
            ZoneId zoneId = ZoneId.systemDefault();

            ZonedDateTime startZonedDate = ZonedDateTime.ofInstant(startTime.toInstant(), zoneId);
            ZonedDateTime endZonedDate = ZonedDateTime.ofInstant(endTime.toInstant(), zoneId);
            // Both bounds are strict, so a task whose start time equals beginTime does not fire in
            // that minute.
            if (beginTime.isAfter(startZonedDate) && beginTime.isBefore(endZonedDate)) {
              ZonedDateTime fireTime = task.getCronExpression().nextTimeAfter(beginTime.minusSeconds(1));
              if (fireTime.isBefore(nextBeginTime)) {
                // 符合条件的定时任务执行
                fireCronTask(task);
              }
            }
          } catch (Exception e) {
            log.error("Round archive cron task error: " + task, e);
          }
        }
      }
      // beginTime always moves by exactly one minute, so a round that ran long is followed by
      // catch-up rounds rather than skipped minutes.
      beginTime = nextBeginTime;
      // 休眠到下一分钟开始
      ts = minuteTS + ts - System.currentTimeMillis();
      if (ts > 0) {
        sleepRoundTask(ts);
      }
    }
  }

  private void fireCronTask(CronTask task) {
    log.info("Schedule archive cron task: " + task);
    // Execution is handed to ScheduleService; the cron thread only decides when a task is due.
    ScheduleService.get().submit(task);
  }

  private void sleepRoundTask(long ts) {
    try {
      Thread.sleep(ts);
    } catch (InterruptedException e) {
      // The interrupt is dropped; stopping relies on the running flag checked by the loop.
      DisCardUtil.discard();
    }
  }
}
