/*
 * Turns archiving on for the account once. Before each test, it reruns ArchiveJobTest's setup,
 * clears the index, database, config and move and restore record tables, and adds a billno index
 * for the bill. It then archives bills 1 and 2 to arc1 through a schedule, keeping the schedule id
 * and the task. The tests queue restores by keys, by the whole entity record and by batch number,
 * and check where bills and entries end up along with the counts. Other tests read the result,
 * status and route calls against the archived state. tearDown stops the service and removes the
 * index row.
 */
package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveJobTest.ids;
import static kd.bos.archive.task.ArchiveJobTest.insertSchedule;
import static kd.bos.archive.task.ArchiveJobTest.runSchedule;
import static kd.bos.archive.task.ArchiveJobTest.waitForEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.service.impl.ArchiveMcApiImpl;
import kd.bos.archive.api.service.impl.ArchiveResultApiImpl;
import kd.bos.archive.api.service.impl.ArchiveRouteApiImpl;
import kd.bos.archive.config.ArchiveParameters;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.route.index.ArchiveRouteCondition;
import kd.bos.archive.route.index.ArchiveRouteIndex;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Restore (UNARCHIVE) of the bills an archive run moved to arc1, through each call that queues it, and the result,
 * status and route calls on that run. The config has an index on the bill number, so the run also fills the
 * archived keys table that the route index reads.
 */
public class ArchiveRestoreJobTest {

	private static final String ENTITY = "test_archive_bill";

	private static final DBRoute ARC1 = DBRoute.of("arc1");

	/**
	 * Set by each setUp to the schedule that archived bills 1 and 2.
	 */
	private long scheduleId;

	private ArchiveTaskEntity archiveTask;

	@BeforeClass
	public static void enableArchive() {
		System.setProperty("archive.enable", "true");
		// The account id comes from the context that AccountContext.set() returns.
		ArchiveParameters.onAccountArchiveEnableChanged(AccountContext.set().getAccountId(), true);
	}

	@Before
	public void setUp() throws Exception {
		new ArchiveJobTest().setUp();
		// These tables are cleared before insertSchedule, so the setup's config and database rows
		// are the only ones the route and database calls can find.
		for (String sql : new String[] {"delete from t_cbs_archi_index", "delete from t_cbs_archi_database", "delete from t_cbs_archi_config",
				"delete from t_cbs_archi_cross_mvrcd", "delete from t_cbs_archi_reversercd"}) {
			DB.execute(DBRoute.base, sql);
		}
		// A billno index makes the run also fill the archived keys that the route lookups by
		// fbillno read.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_index(fid, fentitynumber, findicesfields) values(?, ?, ?)",
				new Object[] {ID.genLongId(), ENTITY, "billno"});
		scheduleId = insertSchedule("0", "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]");
		archiveTask = runSchedule(scheduleId);
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
		// The start's index load throws for an entity whose metadata is not on its class path.
		DB.execute(DBRoute.base, "delete from t_cbs_archi_index where fentitynumber = ?", new Object[] {ENTITY});
	}

	private static long entityId() {
		// Parses the single entity record id; no row, or several rows such as "1,2", make
		// parseLong throw.
		return Long.parseLong(ids(DBRoute.base, "select fid from t_cbs_archi_entity where fentitynumber = '" + ENTITY + "'"));
	}

	private static ArchiveTaskEntity restored(long taskId) throws InterruptedException {
		ArchiveTaskEntity task = waitForEnd(taskId);
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		return task;
	}

	@Test
	public void restoreOfChosenBillsBringsThemBackWithTheirEntries() throws Exception {
		// Key 99 was never archived, so only bill 1 returns, with its entries 101 and 102.
		assertEquals("a key never archived is skipped", 1L,
				restored(ArchiveManager.get().addArchiveReverseTask(entityId(), Arrays.asList(1L, 99L))).getTotalcount());
		assertEquals("1,3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("101,102,301,302,401,402", ids(DBRoute.base, "select fentryid from t_test_archive_bill_e order by fentryid"));
		assertEquals("2", ids(ARC1, "select fid from t_test_archive_bill"));
		assertEquals("201,202", ids(ARC1, "select fentryid from t_test_archive_bill_e order by fentryid"));

		// reverse takes entity, route and keys, and returns the task id that restored waits on.
		restored(ArchiveResultApiImpl.get().reverse(ENTITY, "arc1", Collections.singletonList(2L)));
		assertEquals("1,2,3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("", ids(ARC1, "select fid from t_test_archive_bill"));
		// The two restores above add up to a reverse count of 2.
		assertEquals("2", ids(DBRoute.base, "select freversecount from t_cbs_archi_entity where fentitynumber = '" + ENTITY + "'"));
		// The source entity archived nothing, so reverse queues no task and returns 0.
		assertEquals("nothing archived, nothing queued", 0L, ArchiveResultApiImpl.get().reverse("test_archive_bill_src", "arc1", Arrays.asList(1L)));
	}

	@Test
	public void restoreOfTheRecordBringsBackEverythingArchived() throws Exception {
		assertEquals(2L, restored(ArchiveManager.get().addArchiveReverseTask(entityId())).getTotalcount());
		assertEquals("1,2,3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("", ids(ARC1, "select fentryid from t_test_archive_bill_e"));
	}

	@Test
	public void restoreByBatchNumberBringsBackTheBillsOfThatRunOnce() throws Exception {
		// The setup run left exactly one cross info row; more than one would make parseLong throw.
		long crossInfoId = Long.parseLong(ids(DBRoute.base, "select fid from t_cbs_archi_cross_info"));
		ArchiveManager.get().addArchiveReverseTaskByBatchNo(crossInfoId);
		// The second request for the same batch must not queue another task. The single unarchive
		// task id parsed below proves this, and the batch's reverse status becomes 1.
		ArchiveManager.get().addArchiveReverseTaskByBatchNo(crossInfoId);
		assertEquals("1", ids(DBRoute.base, "select freversestatus from t_cbs_archi_cross_info where fid = " + crossInfoId));
		assertEquals(2L, restored(Long.parseLong(ids(DBRoute.base, "select fid from t_cbs_archi_task where ftasktype = 'unarchive'"))).getTotalcount());
		assertEquals("1,2,3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("", ids(ARC1, "select fid from t_test_archive_bill"));
	}

	@Test
	public void resultAndStatusCallsReportTheRun() throws Exception {
		Date hourAgo = new Date(System.currentTimeMillis() - 3600000L);
		// Counts archived since an hour ago: 2 on arc1 and none on arc2.
		assertEquals(2L, ArchiveResultApiImpl.get().count(ENTITY, "arc1", hourAgo));
		assertEquals(0L, ArchiveResultApiImpl.get().count(ENTITY, "arc2", hourAgo));
		// Two results come back for the three ids: the schedule's, and an empty one for id 1.
		List<ScheduleResultInfo> results = ArchiveResultApiImpl.get().findScheduleResultInfo(Arrays.asList(scheduleId, null, 1L));
		assertEquals(2, results.size());
		TaskResultInfo result = results.get(0).getTaskResultInfoList().get(0);
		assertEquals(Arrays.asList(archiveTask.getId(), 2L, "arc1", ENTITY), Arrays.asList(result.getTaskId(), result.getCount(),
				result.getArchiveRoute(), result.getRootEntityName()));
		assertEquals(Collections.emptyList(), results.get(1).getTaskResultInfoList());
		assertEquals(Arrays.asList(ENTITY + ":2"), ArchiveManager.get().loadArchiveEntityrcdList().stream()
				.map(e -> e.getEntitynumber() + ":" + e.getArchivecount()).collect(Collectors.toList()));
		// An ES database row is added, so the ES list must contain es1 and not arc1's DB row.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_database(fid, fname, farchiveroute, fdatabase_type) values(?, ?, ?, ?)",
				new Object[] {ID.genLongId(), "Logs", "es1", "ES"});
		assertEquals(Arrays.asList("es1"), ArchiveManager.get().loadESArchiveDatabaseList().stream()
				.map(d -> d.getArchiveroute()).collect(Collectors.toList()));

		assertTrue(ArchiveManager.get().checkTaskEnd(archiveTask.getId()));
		assertTrue(ArchiveManager.get().checkScheduleEnd(scheduleId));
		// Stopping the service leaves the newly queued task unexecuted, so the schedule, config
		// and task checks report not ended.
		ArchiveService.get().stop();
		ArchiveService.scheduleArchiveTask(scheduleId);
		assertFalse(ArchiveManager.get().checkScheduleEnd(scheduleId));
		assertFalse(ArchiveManager.get().checkConfigEnd(archiveTask.getConfigid()));
		assertFalse(ArchiveManager.get().checkTaskEnd(Long.parseLong(ids(DBRoute.base,
				"select fid from t_cbs_archi_task where ftaskstatus = '" + ArchiveTaskStatusEnum.UNEXECUTED.getKey() + "'"))));
	}

	@Test
	public void routeCallsFindTheArchiveDatabaseOfTheBills() throws Exception {
		// BILL-1 was archived to arc1; BILL-3 never was; fbillstatus is not an index field, so
		// both of the latter give no route.
		assertEquals(Arrays.asList("arc1"), ArchiveRouteIndex.getArchiveRoute(DBRoute.base, "t_test_archive_bill", false,
				new ArchiveRouteCondition("fbillno", "BILL-1")));
		assertEquals("no key", Collections.emptyList(), ArchiveRouteIndex.getArchiveRoute(DBRoute.base, "t_test_archive_bill", false,
				new ArchiveRouteCondition("fbillno", "BILL-3")));
		assertEquals("no index field", Collections.emptyList(), ArchiveRouteIndex.getArchiveRoute(DBRoute.base, "t_test_archive_bill", false,
				new ArchiveRouteCondition("fbillstatus", "C")));
		// The mapped lookup runs in its own thread with its own account context. After it, a base
		// read there returns arc1's bills, while the test thread still reads 3 and 4 from base.
		ExecutorService request = Executors.newSingleThreadExecutor();
		String mappedRead = request.submit(() -> {
			AccountContext.set();
			ArchiveRouteIndex.getArchiveRoute(DBRoute.base, "t_test_archive_bill", true, new ArchiveRouteCondition("fbillno", "BILL-2"));
			return ids(DBRoute.base, "select fid from t_test_archive_bill order by fid");
		}).get();
		request.shutdown();
		assertEquals("the mapped reads go to arc1", "1,2", mappedRead);
		assertEquals("3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));

		assertEquals(Arrays.asList("arc1:Archive 1"), ArchiveMcApiImpl.get().findDatabase("base").stream()
				.map(d -> d.getKey() + ":" + d.getName()).collect(Collectors.toList()));
		assertEquals(Collections.emptyList(), ArchiveMcApiImpl.get().findDatabase("arc1"));
		// Syncing writes an entity record for the source entity on arc1 with count 0, next to the
		// bill's count of 2.
		ArchiveRouteApiImpl.get().syncArchiveRoute(ENTITY, "test_archive_bill_src");
		assertEquals(ENTITY + ":arc1:2," + "test_archive_bill_src:arc1:0", ids(DBRoute.base,
				"select fentitynumber || ':' || farchiveroute || ':' || farchivecount from t_cbs_archi_entity order by fentitynumber"));
	}
}
