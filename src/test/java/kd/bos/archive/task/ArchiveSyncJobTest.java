/*
 * Builds source tables for a bill, its extension (_a) rows and its entry (_e) rows, then inserts
 * four bills, of which only 1 and 2 are closed. Each test inserts a sync schedule for a region and
 * runs it against the destination loaded for that region. syncTwice serves both the PostgreSQL and
 * MySQL cases: a first run into emptied destination tables, then a second run after a column is
 * dropped at the destination and bill 5 is added. It then checks the copied rows, the re-added
 * column, the untouched source and that no work tables remain. The sharded case seeds shard 0
 * directly and leaves bill 4 out of the shard map.
 */
package kd.bos.archive.task;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.sync.DestinationConfigFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.PlatformSettings;

/**
 * ARCHIVESYNC of a bill (metadata/test_sync_bill.entity.json) as the engine runs it: a schedule's run of a config
 * with moving type SYNC copies the matching bills with their entry and extension rows into same-named tables of the
 * destination of the config's region (platform.properties), which it creates or completes; the source keeps every row.
 * A sharded bill (metadata/test_shard_bill.*) that lies in its task's shard is synced even where the shard map lacks it.
 */
public class ArchiveSyncJobTest {

	/**
	 * The schedule filter, which keeps only bills with status C.
	 */
	private static final String KEEP_CLOSED = "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]";

	@BeforeClass
	public static void splitEveryBill() {
		// A page size of 1 gives each bill its own split task, which the fheadpk-ftailpk check
		// expects as "1-1,2-2".
		System.setProperty("archive.split.sync.page.size", "1");
		// Set once per class, before the engine starts, so the two shard-bill tables are handled
		// as sharded.
		System.setProperty("xdb.sharding.tables", "t_test_shard_bill,t_test_shard_bill_e");
	}

	@Before
	public void setUp() {
		PlatformSettings.exportToSystemProperties();
		AccountContext.set();
		DB.execute(DBRoute.base, "create table if not exists t_test_sync_bill (fid bigint not null primary key, fbillno varchar(50),"
				+ " fbilldate timestamp, fbillstatus char(1), famount numeric(23,10))");
		// Added separately so that a t_test_sync_bill already present without frate gains the
		// column. frate is a numeric of no precision, which the decimal check relies on.
		DB.execute(DBRoute.base, "alter table t_test_sync_bill add column if not exists frate numeric");
		DB.execute(DBRoute.base, "create table if not exists t_test_sync_bill_a (fid bigint not null primary key, fremark varchar(100))");
		DB.execute(DBRoute.base, "create table if not exists t_test_sync_bill_e (fentryid bigint not null primary key, fid bigint not null, fmaterial varchar(100))");
		// The task table is cleared as well, so each test starts with no earlier tasks.
		for (String table : new String[] {"t_cbs_archi_task", "t_test_sync_bill", "t_test_sync_bill_a", "t_test_sync_bill_e"}) {
			DB.execute(DBRoute.base, "delete from " + table);
		}
		for (long i = 1; i <= 4; i++) {
			// Bills 1 and 2 are closed (C); bills 3 and 4 are open (A) and must never reach the
			// destination.
			insertBill(i, i <= 2 ? "C" : "A");
		}
		ArchiveService.get().start();
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
	}

	@Test
	public void syncCopiesMatchingBillsToThePostgresDestinationOnceAndKeepsTheSource() throws Exception {
		// Creates a same-named entry table in another schema, with a varchar fentryid. The run
		// must still fill the table of the connection's own schema, which the numeric entry id
		// checks confirm.
		try (Connection conn = connect(DestinationConfigFactory.loadDestinationConfig("pg")); Statement st = conn.createStatement()) {
			st.execute("create schema if not exists sync_other");
			st.execute("create table if not exists sync_other.t_test_sync_bill_e (fentryid varchar(10))");
		}
		syncTwice("pg", "postgresql");
	}

	@Test
	public void syncCopiesMatchingBillsToTheMysqlDestination() throws Exception {
		syncTwice("mysql", "mysql");
	}

	private void syncTwice(String region, String targetType) throws Exception {
		DestinationConfig destination = DestinationConfigFactory.loadDestinationConfig(region);
		// Dropped so the first run has to create all three tables at the destination.
		try (Connection conn = connect(destination); Statement st = conn.createStatement()) {
			for (String table : new String[] {"t_test_sync_bill", "t_test_sync_bill_a", "t_test_sync_bill_e"}) {
				st.execute("drop table if exists " + table);
			}
		}
		long scheduleId = insertSyncSchedule("test_sync_bill", region, targetType);
		ArchiveTaskEntity task = ArchiveJobTest.runSchedule(scheduleId);
		// Two bills match KEEP_CLOSED: bills 1 and 2.
		assertEquals(2L, task.getTotalcount());
		assertEquals("one split task a page of one bill", "1-1,2-2", ArchiveJobTest.ids(DBRoute.base,
				"select fheadpk || '-' || ftailpk from t_cbs_archi_splittask where ftaskid = " + task.getId() + " order by fseq"));
		assertEquals("1,2", ids(destination, "select fid from t_test_sync_bill order by fid"));
		assertEquals("101,102,201,202", ids(destination, "select fentryid from t_test_sync_bill_e order by fentryid"));
		assertEquals("R-1,R-2", ids(destination, "select fremark from t_test_sync_bill_a order by fid"));
		// frate is id + 0.5, so bills 1 and 2 hold 1.5 and 2.5, which times 10 give 15 and 25; a
		// copy that lost the decimals would give 10 and 20.
		assertEquals("a number of no precision keeps its decimals", "15,25", ids(destination, "select round(frate * 10) from t_test_sync_bill order by fid"));

		try (Connection conn = connect(destination); Statement st = conn.createStatement()) {
			// Removing fbillno at the destination makes the second run add the column back.
			st.execute("alter table t_test_sync_bill drop column fbillno");
		}
		insertBill(5, "C");
		ArchiveJobTest.runSchedule(scheduleId);
		// The second run matches bills 1, 2 and 5, yet each appears once, so bills already synced
		// are not duplicated.
		assertEquals("1,2,5", ids(destination, "select fid from t_test_sync_bill order by fid"));
		assertEquals("101,102,201,202,501,502", ids(destination, "select fentryid from t_test_sync_bill_e order by fentryid"));
		assertEquals("R-1,R-2,R-5", ids(destination, "select fremark from t_test_sync_bill_a order by fid"));
		assertEquals("the column the destination lacked is added", "BILL-2,BILL-5", ids(destination, "select fbillno from t_test_sync_bill where fid in (2, 5) order by fid"));
		assertEquals("1,2,3,4,5", ArchiveJobTest.ids(DBRoute.base, "select fid from t_test_sync_bill order by fid"));
		// The source keeps 5 bills × 2 entries = 10 entry rows and 5 extension rows.
		assertEquals("10,5", ArchiveJobTest.ids(DBRoute.base, "select count(*) from t_test_sync_bill_e union all select count(*) from t_test_sync_bill_a"));
		// Any remaining table whose name starts with t_test_sync_bill_, other than the two real
		// ones, would be a leftover work table; the backslashes make _ literal in LIKE.
		assertEquals("the work tables are dropped", "", ArchiveJobTest.ids(DBRoute.base,
				"select tablename from pg_tables where tablename like 't\\_test\\_sync\\_bill\\_%' and tablename not in ('t_test_sync_bill_a', 't_test_sync_bill_e')"));
	}

	@Test
	public void syncOfAShardedBillCopiesTheBillsOfItsShardTheShardMapLacks() throws Exception {
		ArchiveJobTest.dropTables(DBRoute.base, "t\\_test\\_shard\\_bill%");
		ArchiveJobTest.createTables("metadata/test_shard_bill.sql");
		// Bills 2 and 4 are both closed and both sit in shard table s0, but only bill 2 is in the
		// shard map, at index 0.
		DB.execute(DBRoute.base, "insert into t_test_shard_bill_s0(fid, fbillstatus) values(2, 'C'), (4, 'C')");
		DB.execute(DBRoute.base, "insert into t_test_shard_bill_spk(fpk, findex) values(2, 0)");
		DestinationConfig destination = DestinationConfigFactory.loadDestinationConfig("pg");
		try (Connection conn = connect(destination); Statement st = conn.createStatement()) {
			st.execute("drop table if exists t_test_shard_bill");
			st.execute("drop table if exists t_test_shard_bill_e");
		}
		ArchiveJobTest.runSchedule(insertSyncSchedule("test_shard_bill", "pg", "postgresql"));
		assertEquals("2,4", ids(destination, "select fid from t_test_shard_bill order by fid"));
	}

	private static long insertSyncSchedule(String entity, String region, String targetType) {
		// Moving type "2" is the sync type named in the class comment; the config's region and
		// target type pick the destination.
		long configId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, fcondition, ffiltertype, fmovingtype, fenable, fregion, ftarget_type)"
				+ " values(?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {configId, entity, KEEP_CLOSED, "bill", "2", true, region, targetType});
		long scheduleId = ID.genLongId();
		// Only a schedule entry is inserted; its fid serves as the schedule id that links the
		// schedule to the config.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid, fid, fconfigid) values(?, ?, ?)",
				new Object[] {ID.genLongId(), scheduleId, configId});
		return scheduleId;
	}

	private static void insertBill(long id, String status) {
		DB.execute(DBRoute.base, "insert into t_test_sync_bill(fid, fbillno, fbilldate, fbillstatus, famount, frate) values(?, ?, ?, ?, ?, ?)",
				new Object[] {id, "BILL-" + id, new Date(), status, id * 10, id + 0.5});
		DB.execute(DBRoute.base, "insert into t_test_sync_bill_a(fid, fremark) values(?, ?)", new Object[] {id, "R-" + id});
		for (int e = 1; e <= 2; e++) {
			// Entry ids are id × 100 + e, so bill 1 gets 101 and 102.
			DB.execute(DBRoute.base, "insert into t_test_sync_bill_e(fentryid, fid, fmaterial) values(?, ?, ?)", new Object[] {id * 100 + e, id, "M" + e});
		}
	}

	private static Connection connect(DestinationConfig destination) throws Exception {
		// Connects directly with the destination's JDBC URL and credentials, outside the DB
		// routes.
		return DriverManager.getConnection(destination.getJdbcUrl(), destination.getUsername(), destination.getPassword());
	}

	private static String ids(DestinationConfig destination, String sql) throws Exception {
		try (Connection conn = connect(destination); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			StringBuilder ids = new StringBuilder();
			while (rs.next()) {
				// Joins the first column with commas, giving "" when no row matches.
				ids.append(ids.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			return ids.toString();
		}
	}
}
