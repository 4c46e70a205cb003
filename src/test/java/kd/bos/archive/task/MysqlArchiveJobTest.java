/*
 * Empties the MySQL route's schema and drops the archive tables on arc2. It then creates a bill
 * table with a column comment and an entry table with a secondary index, and inserts bill 1 closed
 * and bill 2 open. The test archives once to check that arc2 gains both tables with the comment
 * and the index. It then adds fnote at the source, closes bill 2 and archives again to see the new
 * column carried over and the source emptied.
 */
package kd.bos.archive.task;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * ARCHIVE of a bill on a MySQL route (metadata/test_archive_mybill.entity.json) into its MySQL archive database
 * arc2: the archive tables there are built and kept in line through the MySQL table metadata.
 */
public class MysqlArchiveJobTest {

	private static final DBRoute MYSQL = DBRoute.of("mysql");

	private static final DBRoute ARC2 = DBRoute.of("arc2");

	@Before
	public void setUp() {
		AccountContext.set();
		// Drops every table of the current MySQL database. For an empty schema, ids gives "",
		// which split turns into one empty name that is skipped.
		for (String table : ArchiveJobTest.ids(MYSQL, "select table_name from information_schema.tables where table_schema = database()").split(",")) {
			if (!table.isEmpty()) {
				DB.execute(MYSQL, "drop table " + table);
			}
		}
		// Dropped so the first run has to create the archive tables on arc2 from the MySQL
		// metadata.
		DB.execute(ARC2, "drop table if exists t_test_archive_mybill");
		DB.execute(ARC2, "drop table if exists t_test_archive_mybill_e");
		DB.execute(MYSQL, "create table t_test_archive_mybill (fid bigint not null primary key, fbillno varchar(50) default ' ' comment 'bill no', fbillstatus char(1))");
		DB.execute(MYSQL, "create table t_test_archive_mybill_e (fentryid bigint not null primary key, fid bigint not null, fmaterial varchar(100), key idx_mybill_e_fid (fid))");
		DB.execute(DBRoute.base, "delete from t_cbs_archi_task");
		insertBill(1, "C");
		insertBill(2, "A");
		ArchiveService.get().start();
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
	}

	@Test
	public void archiveCreatesAndAlignsTheMysqlArchiveTablesAndMovesTheBills() throws Exception {
		long scheduleId = insertSchedule();
		// Only bill 1 is closed, so it is the one bill moved.
		assertEquals(1L, ArchiveJobTest.runSchedule(scheduleId).getTotalcount());
		assertEquals("1", ArchiveJobTest.ids(ARC2, "select fid from t_test_archive_mybill"));
		assertEquals("101,102", ArchiveJobTest.ids(ARC2, "select fentryid from t_test_archive_mybill_e order by fentryid"));
		assertEquals("2", ArchiveJobTest.ids(MYSQL, "select fid from t_test_archive_mybill"));
		assertEquals("201,202", ArchiveJobTest.ids(MYSQL, "select fentryid from t_test_archive_mybill_e order by fentryid"));
		// Read from information_schema on arc2, so the check covers what MySQL stored.
		assertEquals("the comment is kept", "bill no", ArchiveJobTest.ids(ARC2, "select column_comment from information_schema.columns"
				+ " where table_schema = database() and table_name = 't_test_archive_mybill' and column_name = 'fbillno'"));
		assertEquals("the index is built", "1", ArchiveJobTest.ids(ARC2, "select count(*) from information_schema.statistics"
				+ " where table_schema = database() and table_name = 't_test_archive_mybill_e' and column_name = 'fid'"));

		DB.execute(MYSQL, "alter table t_test_archive_mybill add fnote varchar(20)");
		DB.execute(MYSQL, "update t_test_archive_mybill set fbillstatus = 'C', fnote = 'late'");
		assertEquals(1L, ArchiveJobTest.runSchedule(scheduleId).getTotalcount());
		// Bill 1 was archived before fnote existed, so its value is null; bill 2 carries "late".
		// Ordering by fid puts bill 1 first.
		assertEquals("the new column is added", "null,late", ArchiveJobTest.ids(ARC2, "select fnote from t_test_archive_mybill order by fid"));
		// After the second run both bills are gone from the source.
		assertEquals("", ArchiveJobTest.ids(MYSQL, "select fid from t_test_archive_mybill"));
	}

	private static void insertBill(long id, String status) {
		// Bill 1 gets entries 101 and 102, and bill 2 gets 201 and 202.
		DB.execute(MYSQL, "insert into t_test_archive_mybill(fid, fbillno, fbillstatus) values(?, ?, ?)", new Object[] {id, "BILL-" + id, status});
		for (int e = 1; e <= 2; e++) {
			DB.execute(MYSQL, "insert into t_test_archive_mybill_e(fentryid, fid, fmaterial) values(?, ?, ?)", new Object[] {id * 100 + e, id, "M" + e});
		}
	}

	private static long insertSchedule() {
		return ArchiveJobTest.insertSchedule("test_archive_mybill", "arc2", "DB", "0",
				"[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]", "bill");
	}
}
