/*
 * Clears task, entity and cross-info records, then recreates the sharded tables from the SQL
 * script after dropping them on the base route and on arc1. Tests insert bills into shard tables
 * _s0 and _s1 and record each key's shard in _spk. runSchedule inserts an archive schedule of
 * closed bills and polls until none of its tasks has a status other than '2' or '3'. It then
 * asserts every task has status '2' and returns each task's shard and count. The tests check what
 * reached arc1, what stayed in each shard and which keys remain in the map; the restore test
 * archives first and then reverses two keys.
 */
package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveJobTest.ids;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * ARCHIVE of the test bill whose tables are sharded in two (metadata/test_shard_bill.*) as the engine runs it: one
 * task a shard, each queuing the next, and a task that reached the exceed limit (3 here) followed by one more on
 * its shard; a restore of its keys, back into their shards.
 */
public class ShardedArchiveTest {

	private static final String ENTITY = "test_shard_bill";

	private static final DBRoute ARC1 = DBRoute.of("arc1");

	@BeforeClass
	public static void shardTheBill() {
		// Set before the engine starts, so both bill tables are treated as sharded.
		System.setProperty("xdb.sharding.tables", "t_test_shard_bill,t_test_shard_bill_e");
		// With a limit of 3, a shard holding three closed bills fills one task exactly.
		System.setProperty("archive.exceed.limit.size", "3");
	}

	@Before
	public void setUp() throws IOException {
		AccountContext.set();
		for (String sql : new String[] {"delete from t_cbs_archi_task", "delete from t_cbs_archi_entity",
				"delete from t_cbs_archi_cross_info"}) {
			DB.execute(DBRoute.base, sql);
		}
		for (DBRoute route : new DBRoute[] {DBRoute.base, ARC1}) {
			// Underscores are escaped in LIKE, so only tables starting with t_test_shard_bill are
			// dropped.
			ArchiveJobTest.dropTables(route, "t\\_test\\_shard\\_bill%");
		}
		ArchiveJobTest.createTables("metadata/test_shard_bill.sql");
		ArchiveService.get().start();
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
	}

	@Test
	public void archiveMovesTheMatchingBillsOfEveryShardOneTaskAShard() throws Exception {
		insertBills(4);
		// Bill 4 stays in s0 but leaves the shard map, which checks that it is archived anyway.
		DB.execute(DBRoute.base, "delete from t_test_shard_bill_spk where fpk = 4");
		// Shard 0 holds closed bills 2 and 4; shard 1 holds only bill 1, because bill 3 is open.
		// This gives "0:2,1:1".
		assertEquals("0:2,1:1", runSchedule());
		assertEquals("1,2,4", ids(ARC1, "select fid from t_test_shard_bill order by fid"));
		assertEquals("101,102,201,202,401,402", ids(ARC1, "select fentryid from t_test_shard_bill_e order by fentryid"));
		assertEquals("", ids(DBRoute.base, "select fid from t_test_shard_bill_s0"));
		assertEquals("3", ids(DBRoute.base, "select fid from t_test_shard_bill_s1"));
		assertEquals("", ids(DBRoute.base, "select fentryid from t_test_shard_bill_e_s0"));
		assertEquals("301,302", ids(DBRoute.base, "select fentryid from t_test_shard_bill_e_s1 order by fentryid"));
		// Only the open bill 3 remains in the map.
		assertEquals("3", ids(DBRoute.base, "select fpk from t_test_shard_bill_spk"));
	}

	@Test
	public void aTaskAtTheExceedLimitIsFollowedByOneOnItsShardThenOneOnTheNext() throws Exception {
		insertBills(6);
		// Shard 0 holds closed bills 2, 4 and 6, so its first task stops at the limit of 3. The
		// follow-up task on shard 0 finds nothing (0), and shard 1 then moves bill 1.
		assertEquals("0:3,0:0,1:1", runSchedule());
		assertEquals("1,2,4,6", ids(ARC1, "select fid from t_test_shard_bill order by fid"));
		// The open bills 3 and 5 keep their map entries.
		assertEquals("3,5", ids(DBRoute.base, "select fpk from t_test_shard_bill_spk order by fpk"));
	}

	@Test
	public void restoreOfAnArchivedAndANeverArchivedKeyBringsBackTheArchivedOne() throws Exception {
		insertBills(4);
		runSchedule();
		long entityId = Long.parseLong(ids(DBRoute.base, "select fid from t_cbs_archi_entity"));
		// Key 99 was never archived, so only key 1 comes back and the count is 1.
		ArchiveTaskEntity task = ArchiveJobTest.waitForEnd(ArchiveManager.get().addArchiveReverseTask(entityId, Arrays.asList(1L, 99L)));
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals(1L, task.getTotalcount());
		assertEquals("2,4", ids(ARC1, "select fid from t_test_shard_bill order by fid"));
		assertEquals("201,202,401,402", ids(ARC1, "select fentryid from t_test_shard_bill_e order by fentryid"));
		// Bill 1 returns to s1 because 1 % 2 = 1.
		assertEquals("1,3", ids(DBRoute.base, "select fid from t_test_shard_bill_s1 order by fid"));
		assertEquals("101,102,301,302", ids(DBRoute.base, "select fentryid from t_test_shard_bill_e_s1 order by fentryid"));
		// The map regains key 1 at index 1.
		assertEquals("1:1,3:1", ids(DBRoute.base, "select fpk || ':' || findex from t_test_shard_bill_spk order by fpk"));
		// The unsharded logical tables stay empty, so restored rows go only to the shard tables.
		assertEquals("", ids(DBRoute.base, "select fid from t_test_shard_bill union all select fid from t_test_shard_bill_e"));
	}

	/** Bills 1..n, each in shard fid % 2 with two entries; the odd ones but 1 are open (status A). */
	private static void insertBills(int n) {
		for (long i = 1; i <= n; i++) {
			// The table suffix is i % 2, so bill 3 goes to _s1 and bill 4 to _s0.
			DB.execute(DBRoute.base, "insert into t_test_shard_bill_s" + i % 2 + "(fid, fbillno, fbilldate, fbillstatus, famount)"
					+ " values(?, ?, ?, ?, ?)", new Object[] {i, "BILL-" + i, new Date(), i == 1 || i % 2 == 0 ? "C" : "A", i * 10});
			DB.execute(DBRoute.base, "insert into t_test_shard_bill_spk(fpk, findex) values(?, ?)", new Object[] {i, i % 2});
			for (int e = 1; e <= 2; e++) {
				DB.execute(DBRoute.base, "insert into t_test_shard_bill_e_s" + i % 2 + "(fentryid, fid, fseq, fmaterial, fqty)"
						+ " values(?, ?, ?, ?, ?)", new Object[] {i * 100 + e, i, e, "M" + e, e});
			}
		}
	}

	/** Runs an archive schedule of the closed bills until its tasks end; gives each task's "shard:count". */
	private static String runSchedule() throws InterruptedException {
		long scheduleId = ArchiveJobTest.insertSchedule(ENTITY, "arc1", "DB", "0", "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]", "bill");
		ArchiveService.scheduleArchiveTask(scheduleId);
		// Counts the schedule's tasks whose status is neither '2' nor '3'.
		String open = "select count(*) from t_cbs_archi_task where fscheduleid = " + scheduleId + " and ftaskstatus not in ('2', '3')";
		// Polls every 200 ms for at most 600 rounds, which is 120 s.
		for (int i = 0; i < 600 && !"0".equals(ids(DBRoute.base, open)); i++) {
			Thread.sleep(200L);
		}
		assertEquals("every task succeeded", "", ids(DBRoute.base, "select fid from t_cbs_archi_task where fscheduleid = "
				+ scheduleId + " and ftaskstatus <> '2'"));
		// Rows come in task id order, as "findex:ftotalcount" per task.
		return ids(DBRoute.base, "select findex || ':' || ftotalcount from t_cbs_archi_task where fscheduleid = " + scheduleId
				+ " order by fid");
	}
}
