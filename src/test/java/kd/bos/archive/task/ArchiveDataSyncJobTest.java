/*
 * Reuses ArchiveJobTest's setup and helpers to run a schedule whose bill config also lists
 * test_archive_bd as referenced base data, timed by updatetime. The first sync copies both base
 * rows into arc1 and records the entity with route arc1. Next, one row is changed, one is added,
 * and arc1's copy of the untouched row is edited. The second sync must copy only those two rows
 * and leave the edit in place.
 */
package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveJobTest.ids;
import static kd.bos.archive.task.ArchiveJobTest.insertSchedule;
import static kd.bos.archive.task.ArchiveJobTest.runSchedule;
import static kd.bos.archive.task.ArchiveJobTest.waitForEnd;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * DATASYNC of the base data (metadata/test_archive_bd.entity.json) that the bill's archive config names in
 * t_cbs_archi_config_refbd, with its time attribute: each run of the schedule copies into arc1 the rows changed
 * since the latest time there.
 */
public class ArchiveDataSyncJobTest {

	private static final DBRoute ARC1 = DBRoute.of("arc1");

	@Before
	public void setUp() throws Exception {
		// Seeds bills, clears task tables and starts ArchiveService.
		new ArchiveJobTest().setUp();
		for (String sql : new String[] {"delete from t_test_archive_bd", "delete from t_cbs_archi_config_refbd", "delete from t_cbs_archi_basedata"}) {
			DB.execute(DBRoute.base, sql);
		}
		// Dropping arc1's copy forces the first sync to create it.
		DB.execute(ARC1, "drop table if exists t_test_archive_bd");
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
	}

	/**
	 * Delete-then-insert lets an existing id be replaced. fupdatetime is set ageMillis in the
	 * past: 3600000 is an hour ago, 0 is now.
	 */
	private static void saveBasedata(long id, String number, long ageMillis) {
		DB.execute(DBRoute.base, "delete from t_test_archive_bd where fid = ?", new Object[] {id});
		DB.execute(DBRoute.base, "insert into t_test_archive_bd(fid, fnumber, fupdatetime) values(?, ?, ?)",
				new Object[] {id, number, new Date(System.currentTimeMillis() - ageMillis)});
	}

	private static long sync(long scheduleId) throws Exception {
		runSchedule(scheduleId);
		// Takes the largest datasync task id as the task this run queued, and waits for it to end.
		ArchiveTaskEntity task = waitForEnd(DB.query(DBRoute.base, "select max(fid) from t_cbs_archi_task where ftasktype = 'datasync'",
				rs -> rs.next() ? rs.getLong(1) : 0L));
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		// totalcount is the number of base data rows this sync copied.
		return task.getTotalcount();
	}

	@Test
	public void dataSyncCopiesTheBaseDataAndLaterOnlyWhatChanged() throws Exception {
		saveBasedata(1, "BD-1", 3600000L);
		saveBasedata(2, "BD-2", 3600000L);
		long scheduleId = insertSchedule("0", "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]");
		// The base data is attached to the newest config row, the one insertSchedule just wrote.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config_refbd(fid, fentryid, fseq, fbdnumber, fbdname, fbd, fcustom, ftimeattr)"
				+ " select max(fid), ?, 1, 'test_archive_bd', 'Test base data', 'test_archive_bd', '0', 'updatetime' from t_cbs_archi_config",
				new Object[] {ID.genLongId()});
		assertEquals(2L, sync(scheduleId));
		assertEquals("1 BD-1,2 BD-2", ids(ARC1, "select fid || ' ' || fnumber from t_test_archive_bd order by fid"));
		assertEquals("test_archive_bd arc1", ids(DBRoute.base, "select fentitynumber || ' ' || farchiveroute from t_cbs_archi_basedata"));

		saveBasedata(2, "BD-2b", 0L);
		saveBasedata(3, "BD-3", 0L);
		// Row 1 is marked in arc1, so a second copy of it would overwrite the mark.
		DB.execute(ARC1, "update t_test_archive_bd set fnumber = 'untouched' where fid = 1");
		// Only ids 2 and 3 are newer than the latest time already in arc1, so two rows are copied.
		assertEquals(2L, sync(scheduleId));
		assertEquals("1 untouched,2 BD-2b,3 BD-3", ids(ARC1, "select fid || ' ' || fnumber from t_test_archive_bd order by fid"));
	}
}
