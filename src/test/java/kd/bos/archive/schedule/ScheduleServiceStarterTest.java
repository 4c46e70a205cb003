/*
 * Starts the archive engine through Launcher.start() after seeding an enabled archive parameter,
 * one bill config and two schedules. One schedule fires every minute and the other has a cron
 * expression that cannot be parsed. The test polls the task table until the good schedule's task
 * is claimed, tied to the seeded config and to one run record of that schedule, and no longer
 * executing. It then checks that the cron thread outlived the bad schedule and that stop() freed
 * the schedule's distributed lock and ended every thread whose name begins "archive-". The finally
 * block removes both schedule rows even when an assertion fails.
 */
package kd.bos.archive.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.function.Supplier;

import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.framework.lifecycle.Launcher;
import kd.bos.framework.lifecycle.Service;
import kd.bos.id.ID;

/**
 * The engine started as the host starts it: an enabled schedule that fires every minute gets a run record and a
 * task, which the dispatcher claims and runs; stop() ends the engine's threads.
 */
public class ScheduleServiceStarterTest {

	@Test
	public void scheduleFiresAndItsTaskIsClaimedAndRun() throws Exception {
		AccountContext.set();
		// Old tasks and parameters are cleared so that rows from earlier runs cannot satisfy the
		// polls below.
		DB.execute(DBRoute.base, "delete from t_cbs_archi_task");
		DB.execute(DBRoute.basedata, "delete from t_cbs_archi_param");
		// The archive parameter is seeded with enable true, the switch this test expects the
		// engine to read before firing schedules.
		DB.execute(DBRoute.basedata, "insert into t_cbs_archi_param(ftype, fdata) values('archive', ?)", new Object[] {"{\"enable\":true}"});
		long scheduleId = ID.genLongId();
		long configId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, ffiltertype, fmovingtype, fenable) values(?, ?, ?, ?, ?)",
				new Object[] {configId, "test_start_bill", "bill", "0", true});
		DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid, fid, fconfigid) values(?, ?, ?)",
				new Object[] {ID.genLongId(), scheduleId, configId});
		long now = System.currentTimeMillis();
		long badScheduleId = ID.genLongId();
		// Both schedules are active from an hour ago to an hour ahead, so the engine's scans meet
		// the bad expression alongside the good one.
		for (Object[] schedule : new Object[][] {{scheduleId, "* * * * *"}, {badScheduleId, "not a cron expression"}}) {
			DB.execute(DBRoute.base, "insert into t_cbs_archi_schedule(fid, fcronexpr, fstarttime, fendtime, fenable) values(?, ?, ?, ?, ?)",
					new Object[] {schedule[0], schedule[1], new Date(now - 3600000L), new Date(now + 3600000L), true});
		}

		Service service = Launcher.start();
		try {
			assertTrue(service.isStarted());
			// A task counts as claimed once its start time is set. The query yields null while no
			// such row exists, which keeps waitFor polling for up to 150 s (600 tries of 250 ms),
			// longer than one minute of the cron.
			Long taskId = waitFor(150, () -> DB.query(DBRoute.base,
					"select fid from t_cbs_archi_task where fscheduleid = ? and fstarttime is not null", new Object[] {scheduleId},
					rs -> rs.next() ? rs.getLong(1) : null));
			assertNotNull("the schedule's task was claimed", taskId);
			ArchiveTaskEntity task = ArchiveTaskRepository.get().loadTask(taskId);
			assertEquals(configId, task.getConfigid());
			// Exactly one run record must carry both the schedule id and the run record id stored
			// on the task.
			assertEquals(1L, (long) DB.query(DBRoute.base, "select count(*) from t_cbs_archi_schedulercd where fscheduleid = ? and fid = ?",
					new Object[] {scheduleId, task.getSchedulercdid()}, rs -> rs.next() ? rs.getLong(1) : 0L));
			// Returning null while the task is EXECUTING keeps the poll going for up to 30 s; any
			// other status ends it.
			assertNotNull("the claimed task was run", waitFor(30, () -> {
				ArchiveTaskEntity ran = ArchiveTaskRepository.get().loadTask(task.getId());
				return ran.getTaskstatus() == ArchiveTaskStatusEnum.EXECUTING ? null : ran;
			}));
			assertTrue("a bad schedule does not end the cron thread",
					Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("archive-cron-service")));
		} finally {
			service.stop();
			DB.execute(DBRoute.base, "delete from t_cbs_archi_schedule where fid in (?, ?)", new Object[] {scheduleId, badScheduleId});
		}
		// tryLock succeeds only if the engine no longer holds the lock path, and
		// try-with-resources closes the lock afterwards.
		try (DLock scheduledLock = DLock.create("/archive/cron/scheduledtask/" + scheduleId)) {
			assertTrue("stop released the schedule's lock, however many scans took it", scheduledLock.tryLock());
		}
		// Thread names are lowercased before the prefix test, and Boolean.TRUE serves as the
		// non-null value that ends the poll.
		assertNotNull("every engine thread ended", waitFor(40, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().toLowerCase().startsWith("archive-")) ? Boolean.TRUE : null));
	}

	/**
	 * Calls check every 250 ms, seconds * 4 times, and returns its first non-null value, or null
	 * when none comes. For example, 30 gives 120 tries, about 30 s plus the time spent in check;
	 * zero or a negative value returns null without calling check.
	 */
	static <T> T waitFor(int seconds, Supplier<T> check) throws InterruptedException {
		for (int i = 0; i < seconds * 4; i++) {
			T value = check.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(250L);
		}
		return null;
	}
}
