/*
 * Runs archive (moving type "0") and data clean ("1") through the live ArchiveService over four
 * seeded bills, two closed and two open, each with two entries. Each test then checks which rows
 * ended in arc1 and which stayed on base. setUp recreates tables, clears task and record tables,
 * and drops leftover work and archive tables so that runs cannot see each other's rows. Tests go
 * through insertSchedule, then runSchedule, which queues the schedule and polls until its newest
 * task ends at SUCCESS and TASKEND. Other cases cover a cascade child, resuming a failed task, a
 * same-named table in another schema, racing transfer table creation and a custom rule. The static
 * helpers are shared with the data sync and restore tests.
 */
package kd.bos.archive.task;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * ARCHIVE and DATACLEAN of the test bill (metadata/test_archive_bill.entity.json) as the engine runs them: a
 * schedule's run queues the task, the dispatcher runs its chain, and the bills that match the config's condition
 * move to the archive database arc1 (or are deleted) with their entry rows.
 */
public class ArchiveJobTest {

	private static final String ENTITY = "test_archive_bill";

	/**
	 * Matches billstatus C, which setUp gives only to bills 1 and 2.
	 */
	private static final String KEEP_CLOSED = "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]";

	private static final DBRoute ARC1 = DBRoute.of("arc1");

	/**
	 * A page size of 1 is set before any test so that each matching bill becomes its own split
	 * task, as the "1-1,2-2" check expects.
	 */
	@BeforeClass
	public static void splitEveryBill() {
		System.setProperty("archive.split.page.size", "1");
	}

	@Before
	public void setUp() throws IOException {
		AccountContext.set();
		// Only the statements containing CREATE in the resource are run.
		createTables("metadata/test_archive_bill.sql");
		for (String sql : new String[] {"delete from t_cbs_archi_task", "delete from t_cbs_archi_entity",
				"delete from t_cbs_archi_cross_info", "delete from t_cbs_archi_cascade", "delete from t_test_archive_bill",
				"delete from t_test_archive_bill_e", "delete from t_test_archive_bill_src"}) {
			DB.execute(DBRoute.base, sql);
		}
		// Escaped underscores are literal in PostgreSQL LIKE, so this matches only names that
		// start with "t_test_archive_bill_". The main bill table does not match, and the entry and
		// source tables are kept.
		dropTables(DBRoute.base, "t\\_test\\_archive\\_bill\\_%", "t_test_archive_bill_e", "t_test_archive_bill_src");
		// On arc1 every bill table, including the main one, is dropped so that each run creates
		// the archive tables afresh.
		dropTables(ARC1, "t\\_test\\_archive\\_bill%");
		// Bill i has id i, amount i*10 and status C for i of 1 or 2, A otherwise. Its entries have
		// ids i*100+e, so bill 3 owns entries 301 and 302.
		for (int i = 1; i <= 4; i++) {
			DB.execute(DBRoute.base, "insert into t_test_archive_bill(fid, fbillno, fbilldate, fbillstatus, famount) values(?, ?, ?, ?, ?)",
					new Object[] {(long) i, "BILL-" + i, new Date(), i <= 2 ? "C" : "A", i * 10});
			for (int e = 1; e <= 2; e++) {
				DB.execute(DBRoute.base, "insert into t_test_archive_bill_e(fentryid, fid, fseq, fmaterial, fqty) values(?, ?, ?, ?, ?)",
						new Object[] {i * 100L + e, (long) i, e, "M" + e, e});
			}
		}
		// The service starts only after the data is in place.
		ArchiveService.get().start();
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
	}

	@Test
	public void archiveMovesMatchingBillsWithTheirEntriesToTheArchiveDatabase() throws Exception {
		long scheduleId = insertSchedule("0", KEEP_CLOSED);
		ArchiveTaskEntity task = runSchedule(scheduleId);
		assertEquals(2L, task.getTotalcount());
		// Page size 1 gives head and tail keys that are equal, one split task per bill, in fseq
		// order.
		assertEquals("one split task a page of one bill", "1-1,2-2", ids(DBRoute.base,
				"select fheadpk || '-' || ftailpk from t_cbs_archi_splittask where ftaskid = " + task.getId() + " order by fseq"));
		assertEquals("1,2", ids(ARC1, "select fid from t_test_archive_bill order by fid"));
		assertEquals("101,102,201,202", ids(ARC1, "select fentryid from t_test_archive_bill_e order by fentryid"));
		assertEquals("3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("301,302,401,402", ids(DBRoute.base, "select fentryid from t_test_archive_bill_e order by fentryid"));
		// The entity record and the cross info both count the two moved bills.
		assertEquals("2", ids(DBRoute.base, "select farchivecount from t_cbs_archi_entity where fentitynumber = '" + ENTITY + "'"));
		assertEquals("2", ids(DBRoute.base, "select ftotalcount from t_cbs_archi_cross_info where fentitynumber = '" + ENTITY + "'"));

		// Nothing matching is left on base, so the second run moves 0 and both databases stay as
		// they were.
		ArchiveTaskEntity second = runSchedule(scheduleId);
		assertEquals(0L, second.getTotalcount());
		assertEquals("1,2", ids(ARC1, "select fid from t_test_archive_bill order by fid"));
		assertEquals("3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
	}

	@Test
	public void cascadeChildIsArchivedWithItsParentBills() throws Exception {
		// Source rows 1001 to 1004 point at bills 1 to 4 through fbillid.
		for (int i = 1; i <= 4; i++) {
			DB.execute(DBRoute.base, "insert into t_test_archive_bill_src(fid, fbillid, fnote) values(?, ?, ?)",
					new Object[] {1000L + i, (long) i, "source of " + i});
		}
		// The bill's cascade row has parent " " and no join field. The second row makes
		// test_archive_bill_src a child joined to the bill by billid.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_cascade(fid, fentitynumber, fparentnumber, fjoinfield) values(?, ?, ?, ?)",
				new Object[] {ID.genLongId(), ENTITY, " ", null});
		DB.execute(DBRoute.base, "insert into t_cbs_archi_cascade(fid, fentitynumber, fparentnumber, fjoinfield) values(?, ?, ?, ?)",
				new Object[] {ID.genLongId(), "test_archive_bill_src", ENTITY, "billid"});
		ArchiveTaskEntity task = runSchedule(insertSchedule("0", KEEP_CLOSED));
		// The child task is found as the task whose parent is the root task.
		ArchiveTaskEntity child = ArchiveTaskRepository.get().loadTask(DB.query(DBRoute.base,
				"select fid from t_cbs_archi_task where fparentid = ?", new Object[] {task.getId()}, rs -> rs.next() ? rs.getLong(1) : 0L));
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, child.getTaskstatus());
		assertEquals(task.getId(), child.getRootid());
		// The root's barrier count is back to 0 once its child has finished.
		assertEquals(0L, ArchiveTaskRepository.get().loadTask(task.getId()).getBarriercount());
		assertEquals("1,2", ids(ARC1, "select fid from t_test_archive_bill order by fid"));
		assertEquals("1001,1002", ids(ARC1, "select fid from t_test_archive_bill_src order by fid"));
		// Only the sources of the archived bills 1 and 2 move.
		assertEquals("1003,1004", ids(DBRoute.base, "select fid from t_test_archive_bill_src order by fid"));
	}

	@Test
	public void failedArchiveResumesFromItsNodeWhenRetried() throws Exception {
		// The archive table has a column the move can't fill, so the move of the rows fails.
		DB.execute(ARC1, "create table t_test_archive_bill (fid bigint not null primary key, fbillno varchar(50), fbilldate timestamp,"
				+ " fbillstatus char(1), famount numeric(23,10), fblock int not null)");
		long scheduleId = insertSchedule("0", KEEP_CLOSED);
		// The run is queued directly instead of through runSchedule, because runSchedule asserts
		// success.
		ArchiveService.scheduleArchiveTask(scheduleId);
		long taskId = DB.query(DBRoute.base, "select fid from t_cbs_archi_task where fscheduleid = ?", new Object[] {scheduleId},
				rs -> rs.next() ? rs.getLong(1) : 0L);
		ArchiveTaskEntity failed = waitForEnd(taskId);
		assertEquals(ArchiveTaskStatusEnum.FAILED, failed.getTaskstatus());
		// The failure is recorded at DATAMIGRATE, the node the retry must resume from.
		assertEquals(ArchiveTaskNodeEnum.DATAMIGRATE, failed.getTasknode());
		// The split task ids are kept so the retry can be shown not to rebuild them.
		String splitTasks = ids(DBRoute.base, "select fid from t_cbs_archi_splittask where ftaskid = " + taskId + " order by fid");
		assertEquals("1,2", ids(DBRoute.base, "select fid from t_test_archive_bill where fbillstatus = 'C' order by fid"));

		DB.execute(ARC1, "alter table t_test_archive_bill drop column fblock");
		// The modify time is set an hour back so that the failed task is old enough to be picked
		// up for a retry.
		DB.execute(DBRoute.base, "update t_cbs_archi_task set fmodifytime = ? where fid = ?",
				new Object[] {new Date(System.currentTimeMillis() - 3600000L), taskId});
		// Polls up to 100 times at 200 ms while the status is still FAILED, since waitForEnd would
		// otherwise return the old failure at once.
		for (int i = 0; i < 100 && ArchiveTaskRepository.get().loadTask(taskId).getTaskstatus() == ArchiveTaskStatusEnum.FAILED; i++) {
			Thread.sleep(200L);
		}
		ArchiveTaskEntity task = waitForEnd(taskId);
		assertEquals(1, task.getRetrytimes());
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals("the pk collection was not run again", splitTasks,
				ids(DBRoute.base, "select fid from t_cbs_archi_splittask where ftaskid = " + taskId + " order by fid"));
		assertEquals("1,2", ids(ARC1, "select fid from t_test_archive_bill order by fid"));
		assertEquals("101,102,201,202", ids(ARC1, "select fentryid from t_test_archive_bill_e order by fentryid"));
		assertEquals("3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
	}

	@Test
	public void sameNamedTableOfAnotherSchemaLeavesTheArchiveTableAlone() throws Exception {
		// A table of the same name, with other columns and its own index, lives in another schema
		// of base. arc1's table must still come out with the bill's own columns. The finally block
		// drops the schema with cascade.
		DB.execute(DBRoute.base, "create schema archive_other");
		try {
			DB.execute(DBRoute.base, "create table archive_other.t_test_archive_bill (fid varchar(20) primary key, fother int)");
			DB.execute(DBRoute.base, "create index ix_archive_other_bill on archive_other.t_test_archive_bill (fother)");
			assertEquals(2L, runSchedule(insertSchedule("0", KEEP_CLOSED)).getTotalcount());
			assertEquals("fid bigint,fbillno character varying,fbilldate timestamp without time zone,fbillstatus character,famount numeric",
					ids(ARC1, "select column_name || ' ' || data_type from information_schema.columns"
							+ " where table_name = 't_test_archive_bill' order by ordinal_position"));
			assertEquals("1,2", ids(ARC1, "select fid from t_test_archive_bill order by fid"));
		} finally {
			DB.execute(DBRoute.base, "drop schema archive_other cascade");
		}
	}

	@Test
	public void concurrentCallersCreateTheSameTransferTable() throws Exception {
		// Four threads each make one call per sequence number, 900 to 909. A fresh barrier for
		// each number releases all four calls together so that they race.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for (long seq = 900; seq < 910; seq++) {
				long tranSeq = seq;
				CyclicBarrier together = new CyclicBarrier(4);
				List<Future<String>> calls = new ArrayList<>();
				for (int i = 0; i < 4; i++) {
					calls.add(pool.submit(() -> {
						together.await();
						return TableManager.get().createTranTable(DBRoute.base, "t_test_archive_bill", tranSeq, "", false);
					}));
				}
				for (Future<String> call : calls) {
					// Every racing caller must get the same name, for example
					// t_test_archive_bill_tran900.
					assertEquals("t_test_archive_bill_tran" + tranSeq, call.get());
				}
			}
		} finally {
			pool.shutdown();
			// The transfer tables are dropped even if an assertion failed.
			dropTables(DBRoute.base, "t\\_test\\_archive\\_bill\\_tran%");
		}
	}

	@Test
	public void dataCleanDeletesMatchingBillsAndArchivesNone() throws Exception {
		// Moving type "1" deletes the closed bills and their entries without moving them.
		ArchiveTaskEntity task = runSchedule(insertSchedule("1", KEEP_CLOSED));
		assertEquals(2L, task.getTotalcount());
		assertEquals("3,4", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("301,302,401,402", ids(DBRoute.base, "select fentryid from t_test_archive_bill_e order by fentryid"));
		// No entity record is written, and arc1 gets no bill table.
		assertEquals("0", ids(DBRoute.base, "select count(*) from t_cbs_archi_entity"));
		assertEquals("0", ids(ARC1, "select count(*) from pg_tables where tablename = 't_test_archive_bill'"));
	}

	@Test
	public void customRuleArchivesTheBillsItsPluginReturns() throws Exception {
		// With filter type custom, the condition holds the plugin's class name. The assertions
		// expect the plugin to pick bills 3 and 4.
		long scheduleId = insertSchedule("0", LargeBillArchivePlugin.class.getName(), "custom");
		assertEquals(2L, runSchedule(scheduleId).getTotalcount());
		assertEquals("3,4", ids(ARC1, "select fid from t_test_archive_bill order by fid"));
		assertEquals("301,302,401,402", ids(ARC1, "select fentryid from t_test_archive_bill_e order by fentryid"));
		assertEquals("1,2", ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
	}

	static long insertSchedule(String movingType, String condition) {
		return insertSchedule(movingType, condition, "bill");
	}

	/**
	 * Uses the test bill, archive route arc1 and database type DB.
	 */
	static long insertSchedule(String movingType, String condition, String filterType) {
		return insertSchedule(ENTITY, "arc1", "DB", movingType, condition, filterType);
	}

	/** A schedule with one rule of the entity, into a new archive database row of the archive route (K or K$S). */
	static long insertSchedule(String entity, String archiveRoute, String databaseType, String movingType, String condition,
			String filterType) {
		// The key is the route before any "$": "arc1$S" gives "arc1", which is stored upper-cased
		// as the number and as-is as name and database.
		String key = archiveRoute.split("\\$")[0];
		long databaseId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_database(fid, fnumber, fname, fdatabase, farchiveroute, fdatabase_type) values(?, ?, ?, ?, ?, ?)",
				new Object[] {databaseId, key.toUpperCase(), key, key, archiveRoute, databaseType});
		long configId = ID.genLongId();
		// The config points at the new database row through fgroupid.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, fcondition, ffiltertype, fmovingtype, fgroupid, fenable)"
				+ " values(?, ?, ?, ?, ?, ?, ?)", new Object[] {configId, entity, condition, filterType, movingType, databaseId, true});
		long scheduleId = ID.genLongId();
		// Only the entry linking schedule to config is written, with no t_cbs_archi_schedule row,
		// so the tests queue the run themselves.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid, fid, fconfigid) values(?, ?, ?)",
				new Object[] {ID.genLongId(), scheduleId, configId});
		return scheduleId;
	}

	static ArchiveTaskEntity runSchedule(long scheduleId) throws InterruptedException {
		// max(fid) picks the schedule's newest task, so a second run of the same schedule waits on
		// its own task.
		ArchiveService.scheduleArchiveTask(scheduleId);
		ArchiveTaskEntity task = waitForEnd(DB.query(DBRoute.base, "select max(fid) from t_cbs_archi_task where fscheduleid = ?",
				new Object[] {scheduleId}, rs -> rs.next() ? rs.getLong(1) : 0L));
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals(ArchiveTaskNodeEnum.TASKEND, task.getTasknode());
		return task;
	}

	static ArchiveTaskEntity waitForEnd(long taskId) throws InterruptedException {
		// Polls 600 times at 200 ms, about two minutes, and returns on SUCCESS or FAILED;
		// otherwise it throws AssertionError.
		for (int i = 0; i < 600; i++) {
			ArchiveTaskEntity task = ArchiveTaskRepository.get().loadTask(taskId);
			if (task.getTaskstatus() == ArchiveTaskStatusEnum.SUCCESS || task.getTaskstatus() == ArchiveTaskStatusEnum.FAILED) {
				return task;
			}
			Thread.sleep(200L);
		}
		throw new AssertionError("task " + taskId + " did not end");
	}

	/** Runs the CREATE statements of the test data file on the base route. */
	static void createTables(String resource) throws IOException {
		try (InputStream in = ArchiveJobTest.class.getClassLoader().getResourceAsStream(resource)) {
			// The script is split on ";", and only the parts containing upper-case CREATE are run.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (sql.contains("CREATE")) {
					DB.execute(DBRoute.base, sql);
				}
			}
		}
	}

	/**
	 * Drops the tables a run left behind (work tables of a failed run, archive tables), but the named ones.
	 */
	static void dropTables(DBRoute route, String pattern, String... keep) {
		// No match gives "", which splits into one empty name that is then skipped. The pattern is
		// placed into the SQL as given.
		for (String table : ids(route, "select tablename from pg_tables where tablename like '" + pattern + "'").split(",")) {
			if (!table.isEmpty() && !Arrays.asList(keep).contains(table)) {
				DB.execute(route, "drop table " + table);
			}
		}
	}

	/**
	 * Joins the first column of every row with commas: rows 1 and 2 give "1,2", and no rows give
	 * "". A SQL null is appended as "null".
	 */
	static String ids(DBRoute route, String sql) {
		return DB.query(route, sql, rs -> {
			StringBuilder ids = new StringBuilder();
			while (rs.next()) {
				ids.append(ids.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			return ids.toString();
		});
	}
}
