package kd.bos.archive.task;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.sync.DestinationConfigFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.PlatformSettings;

/**
 * ARCHIVESYNC of the test bill as the engine runs it: a schedule's run of a config with moving type SYNC copies
 * the matching bills and their entry rows into same-named tables of the destination of the config's region
 * (platform.properties), which it creates; the source keeps every row.
 */
public class ArchiveSyncJobTest {

	private static final String KEEP_CLOSED = "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]";

	private final ArchiveJobTest bills = new ArchiveJobTest();

	@Before
	public void setUp() throws Exception {
		PlatformSettings.exportToSystemProperties();
		bills.setUp();
	}

	@After
	public void tearDown() {
		bills.tearDown();
	}

	@Test
	public void syncCopiesMatchingBillsToThePostgresDestinationOnceAndKeepsTheSource() throws Exception {
		syncTwice("pg", "postgresql");
	}

	@Test
	public void syncCopiesMatchingBillsToTheMysqlDestination() throws Exception {
		syncTwice("mysql", "mysql");
	}

	private void syncTwice(String region, String targetType) throws Exception {
		DestinationConfig destination = DestinationConfigFactory.loadDestinationConfig(region);
		try (Connection conn = connect(destination); Statement st = conn.createStatement()) {
			st.execute("drop table if exists t_test_archive_bill");
			st.execute("drop table if exists t_test_archive_bill_e");
		}
		long scheduleId = insertSyncSchedule(region, targetType);
		assertEquals(2L, ArchiveJobTest.runSchedule(scheduleId).getTotalcount());
		assertEquals("1,2", ids(destination, "select fid from t_test_archive_bill order by fid"));
		assertEquals("101,102,201,202", ids(destination, "select fentryid from t_test_archive_bill_e order by fentryid"));
		assertEquals("BILL-2", ids(destination, "select fbillno from t_test_archive_bill where fid = 2"));

		DB.execute(DBRoute.base, "insert into t_test_archive_bill(fid, fbillno, fbillstatus) values(5, 'BILL-5', 'C')");
		DB.execute(DBRoute.base, "insert into t_test_archive_bill_e(fentryid, fid, fseq) values(501, 5, 1)");
		ArchiveJobTest.runSchedule(scheduleId);
		assertEquals("1,2,5", ids(destination, "select fid from t_test_archive_bill order by fid"));
		assertEquals("101,102,201,202,501", ids(destination, "select fentryid from t_test_archive_bill_e order by fentryid"));
		assertEquals("1,2,3,4,5", ArchiveJobTest.ids(DBRoute.base, "select fid from t_test_archive_bill order by fid"));
		assertEquals("9", ArchiveJobTest.ids(DBRoute.base, "select count(*) from t_test_archive_bill_e"));
		assertEquals("the work tables are dropped", "", ArchiveJobTest.ids(DBRoute.base,
				"select tablename from pg_tables where tablename like 't\\_test\\_archive\\_bill\\_%' and tablename not in ('t_test_archive_bill_e', 't_test_archive_bill_src')"));
	}

	private static long insertSyncSchedule(String region, String targetType) {
		long configId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, fcondition, ffiltertype, fmovingtype, fenable, fregion, ftarget_type)"
				+ " values(?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {configId, "test_archive_bill", KEEP_CLOSED, "bill", "2", true, region, targetType});
		long scheduleId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid, fid, fconfigid) values(?, ?, ?)",
				new Object[] {ID.genLongId(), scheduleId, configId});
		return scheduleId;
	}

	private static Connection connect(DestinationConfig destination) throws Exception {
		return DriverManager.getConnection(destination.getJdbcUrl(), destination.getUsername(), destination.getPassword());
	}

	private static String ids(DestinationConfig destination, String sql) throws Exception {
		try (Connection conn = connect(destination); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			StringBuilder ids = new StringBuilder();
			while (rs.next()) {
				ids.append(ids.length() == 0 ? "" : ",").append(rs.getString(1));
			}
			return ids.toString();
		}
	}
}
