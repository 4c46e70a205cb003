/*
 * Runs the archive schedule calls and checks the schedule rows, their ordered rule entries and the
 * scheduler plan they create. Each test empties the schedule, config and task tables and makes
 * three fresh rules. The tests cover the life cycle of a schedule, the checks on its rules and on
 * enabled schedules, and retrying a failed task tree.
 */
package kd.bos.archive.api;

import static kd.bos.archive.api.ArchiveDatabaseApiTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.archive.api.service.impl.ArchiveScheduleApiImpl;
import kd.bos.archive.config.ArchiveParameters;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** The archive schedule calls, on the stored bos_cbs_archi_schema records and scheduler plans, and their rules. */
public class ArchiveScheduleApiTest {
	private ArchiveScheduleApiImpl api;
	private ArchiveRule r1;
	private ArchiveRule r2;
	private ArchiveRule r3;

	/**
	 * Archiving is switched on for the account first, since ArchiveScheduleApiImpl.get refuses an
	 * account with archiving off.
	 */
	@Before
	public void setUp() {
		System.setProperty("archive.enable", "true");
		ArchiveParameters.onAccountArchiveEnableChanged(AccountContext.set().getAccountId(), true);
		for (String table : new String[] {"t_cbs_archi_schema", "t_cbs_archi_scheduleentry", "t_cbs_archi_config",
				"t_cbs_archi_task", "t_cbs_archi_splittask", "t_cbs_archi_subtask"}) {
			DB.execute(DBRoute.base, "delete from " + table);
		}
		api = ArchiveScheduleApiImpl.get();
		r1 = rule("R1");
		r2 = rule("R2");
		r3 = rule("R3");
	}

	@Test
	public void schedulesAreAddedFoundUpdatedEnabledAndDeleted() {
		// A new schedule starts disabled ("0"), and its moving type ARCHIVE comes from the rules'
		// fmovingtype '0'.
		ArchiveSchedule s1 = api.add("S1", plan(ArchiveRepeatModeEnum.ByDays, 1), Arrays.asList(r1, r2));
		ArchiveSchedule s2 = api.add("S2", plan(ArchiveRepeatModeEnum.ByWeeks, 2), Arrays.asList(r3));
		assertEquals("S1", s1.getName());
		assertEquals("0", s1.getEnable());
		assertEquals(ArchiveConfigMovingTypeEnum.ARCHIVE, s1.getMovingTypeEnum());
		assertTrue(s1.getExecPlan(), s1.getExecPlan().startsWith("Every 1 BYDAYS from "));
		assertEquals(Arrays.asList(r1.getId(), r2.getId()), ruleIds(s1.getId()));
		// The plan lives in the scheduler tables on the basedata route; its job runs the archive
		// task class.
		assertEquals("kd.bos.cbs.plugin.archive.task.ArchiveTask", DB.query(DBRoute.basedata,
				"select j.ftaskclassname from t_sch_schedule p join t_sch_job j on j.fid = p.fjobid where p.fid = ?",
				new Object[] {s1.getPlanId()}, rs -> rs.next() ? rs.getString(1) : null));
		assertEquals(2, api.findAll().size());

		// Updating name, plan and rules keeps the same plan id and replaces the whole rule list.
		api.update(s1.getId(), "S1b", plan(ArchiveRepeatModeEnum.ByHours, 6), Arrays.asList(r2));
		ArchiveSchedule changed = api.find(s1.getId());
		assertEquals("S1b", changed.getName());
		assertEquals(s1.getPlanId(), changed.getPlanId());
		assertTrue(changed.getExecPlan(), changed.getExecPlan().startsWith("Every 6 BYHOURS from "));
		assertEquals(Arrays.asList(r2.getId()), ruleIds(s1.getId()));
		// Entries follow the order of the given list: r3 comes before r1 because it is listed
		// first.
		api.update(s2.getId(), Arrays.asList(r3, r1));
		assertEquals(Arrays.asList(r3.getId(), r1.getId()), ruleIds(s2.getId()));

		api.enable(s1.getId());
		assertEquals("1", api.find(s1.getId()).getEnable());
		// Disabled before deleting, since deleting an enabled schedule is refused.
		api.disable(s1.getId());
		api.delete(s1.getId());
		assertEquals(1, api.findAll().size());
		// Deleting a schedule also removes its rule entries.
		assertEquals(0, ruleIds(s1.getId()).size());
	}

	@Test
	public void rulesOfSchedulesAreChecked() {
		ArchiveSchedule s1 = api.add("S1", plan(ArchiveRepeatModeEnum.ByDays, 1), Arrays.asList(r1));
		// r1 already belongs to S1, so the add is refused even with r1 listed second; a rule
		// listed twice is refused as well.
		assertRefused(() -> api.add("S2", plan(ArchiveRepeatModeEnum.ByDays, 1), Arrays.asList(r2, r1)),
				"It has been called by another schedule");
		assertRefused(() -> api.add("S2", plan(ArchiveRepeatModeEnum.ByDays, 1), Arrays.asList(r2, r2)),
				"The same archive rule exists");
		// A schedule may keep its own rule while gaining a new one.
		api.update(s1.getId(), Arrays.asList(r1, r2));

		api.enable(s1.getId());
		assertRefused(() -> api.delete(s1.getId()), "Cannot delete data that is enabled.");
		// An enabled schedule cannot be renamed; the check after shows the name unchanged.
		assertRefused(() -> api.update(s1.getId(), "S1b"), "Cannot perform action on enabled item.");
		assertEquals("S1", api.find(s1.getId()).getName());
	}

	@Test
	public void retryResetsAFailedTaskWithItsSplitAndSubTasks() {
		long taskId = ID.genLongId();
		long splitId = ID.genLongId();
		// A root task (parent 0, root itself) at status '3', one split task under it, and two
		// subtasks: one under the split task and one directly under the task.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_task(fid, fparentid, frootid, fentitynumber, ftasktype, ftaskstatus)"
				+ " values(?, 0, ?, 'test_archive_bill', 'archive', '3')", new Object[] {taskId, taskId});
		DB.execute(DBRoute.base, "insert into t_cbs_archi_splittask(fid, ftaskid, ftaskstatus) values(?, ?, '3')",
				new Object[] {splitId, taskId});
		DB.execute(DBRoute.base, "insert into t_cbs_archi_subtask(fid, ftaskid, ftaskstatus) values(?, ?, '3'), (?, ?, '3')",
				new Object[] {ID.genLongId(), splitId, ID.genLongId(), taskId});
		api.retry(taskId);
		for (String table : new String[] {"t_cbs_archi_task", "t_cbs_archi_splittask", "t_cbs_archi_subtask"}) {
			// The distinct status query yields "mixed" for more than one status, null for no rows,
			// otherwise the single status, so every row of each table must be back at '0'.
			assertEquals(table, "0", DB.query(DBRoute.base, "select distinct ftaskstatus from " + table, rs -> {
				String status = rs.next() ? rs.getString(1) : null;
				return rs.next() ? "mixed" : status;
			}));
		}
		// Once reset to '0' the task is neither failed nor executing, so a second retry is
		// refused.
		assertRefused(() -> api.retry(taskId), "Tasks that fail or are in execution can be retried");
	}

	/**
	 * Enabled archive rule (moving type '0') on test_archive_bill; only id and number are set on
	 * the returned object.
	 */
	private static ArchiveRule rule(String number) {
		ArchiveRule rule = new ArchiveRule();
		rule.setId(ID.genLongId());
		rule.setNumber(number);
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, fmovingtype, fenable) values(?, ?, '0', '1')",
				new Object[] {rule.getId(), "test_archive_bill"});
		return rule;
	}

	private static ArchivePlan plan(ArchiveRepeatModeEnum mode, int period) {
		ArchivePlan plan = new ArchivePlan();
		plan.setStartTime(new Date());
		// 30 days ahead: 30*24*3600*1000 is 2,592,000,000 ms, beyond the int range, so the 30L
		// literal keeps the product in long arithmetic.
		plan.setEndTime(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		plan.setRepeatModeEnum(mode);
		plan.setPeriod(period);
		return plan;
	}

	/**
	 * Rule ids of a schedule in entry order (fseq); an empty list when the schedule has no
	 * entries.
	 */
	private static List<Long> ruleIds(long scheduleId) {
		return DB.query(DBRoute.base, "select fconfigid from t_cbs_archi_scheduleentry where fid = ? order by fseq",
				new Object[] {scheduleId}, rs -> {
					List<Long> ids = new java.util.ArrayList<>();
					while (rs.next()) {
						ids.add(rs.getLong(1));
					}
					return ids;
				});
	}
}
