/*
 * Starts the host once for the class with two accounts and waits for the account config loader
 * thread to finish. Each test picks an account by changing the account id in the thread's request
 * context. Notices are sent, then their effect is polled for, because they arrive asynchronously.
 */
package kd.bos.archive.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveTaskRuntime;
import kd.bos.archive.api.service.impl.ArchiveScheduleApiImpl;
import kd.bos.archive.operationcollect.ArchiveServiceOperationCollect;
import kd.bos.archive.taskpaused.ArchiveTaskPausedNotifier;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.lifecycle.Launcher;
import kd.bos.framework.lifecycle.Service;
import kd.bos.id.ID;

/**
 * The engine started as the host starts it, for two accounts: each account's archive parameters and its place in
 * the enabled set, which hands it archiving, come from t_cbs_archi_param and follow the enable notice; a pause
 * notice sets the table's state in its account; telemetry reports the configs of the enabled schemas.
 */
public class ArchiveNoticesTest {

	private static Service service;

	@BeforeClass
	public static void start() throws InterruptedException {
		// Two accounts, given as a comma-separated list.
		System.setProperty("account.id", "100001,100002");
		AccountContext.set();
		DB.execute(DBRoute.basedata, "delete from t_cbs_archi_param");
		// The 'archive' row enables archiving with keepdays 30; the 'other' row, with enable
		// false, must not keep either account out of the enabled set.
		DB.execute(DBRoute.basedata, "insert into t_cbs_archi_param(ftype, fdata) values('archive', ?), ('other', ?)",
				new Object[] {"{\"enable\":true,\"keepdays\":30}", "{\"enable\":false}"});
		service = Launcher.start();
		// Loading is over once no thread with the loader's name is alive; waitFor allows it about
		// ten seconds.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("archive-account-archive-config-loader")));
	}

	@AfterClass
	public static void stop() {
		service.stop();
	}

	@Test
	public void startLoadsEachAccountsParametersAndEnablesIt() {
		assertEquals(Set.of("100001", "100002"), new HashSet<>(AccountEnable.getEnableAccountIds()));
		for (String accountId : new String[] {"100001", "100002"}) {
			in(accountId);
			assertEquals(30, ArchiveParameters.get().getAll().get("keepdays"));
			assertTrue(AccountEnable.isAccountEnable());
		}
	}

	@Test
	public void enableNoticeMovesTheAccountOutOfAndBackIntoTheEnabledSet() throws InterruptedException {
		in("100002");
		// The notice applies to the current account, 100002; removal from the enabled set is
		// awaited, as it is asynchronous.
		AccountArchiveEnableChangedNotifier.fireReloadAccountArchiveEnable(false);
		waitFor(() -> !AccountEnable.getEnableAccountIds().contains("100002"));
		assertFalse(ArchiveParameters.get().isEnable());
		// Disabling changes only the enable flag: keepdays stays 30 and 100001 stays enabled.
		assertEquals(30, ArchiveParameters.get().getAll().get("keepdays"));
		assertTrue(AccountEnable.getEnableAccountIds().contains("100001"));
		assertFalse(AccountEnable.isAccountEnable());
		try {
			ArchiveScheduleApiImpl.get();
			fail("handed out to a disabled account");
		} catch (RuntimeException e) {
			assertEquals("Please turn on the data archiving configuration first.", e.getMessage());
		}
		// Re-enabling restores the account, after which get hands out the API again.
		AccountArchiveEnableChangedNotifier.fireReloadAccountArchiveEnable(true);
		waitFor(() -> AccountEnable.getEnableAccountIds().contains("100002"));
		assertTrue(ArchiveParameters.get().isEnable());
		assertNotNull(ArchiveScheduleApiImpl.get());
	}

	@Test
	public void pauseNoticeSetsTheTablesStateInItsAccount() throws InterruptedException {
		in("100001");
		// Table names are compared regardless of case: T_A paused and then t_a resumed leaves t_a
		// not paused, while t_b stays paused.
		ArchiveManager.get().notifyTaskPaused(true, "T_A");
		ArchiveManager.get().notifyTaskPaused(true, "t_b");
		ArchiveManager.get().notifyTaskPaused(false, "t_a");
		in("100002");
		// Only the cluster notice, as another node sends it.
		ArchiveTaskPausedNotifier.fireTaskPaused("t_c", true);
		waitFor(() -> ArchiveTaskRuntime.get().isTaskPaused("T_C"));
		assertFalse(ArchiveTaskRuntime.get().isTaskPaused("t_b"));
		in("100001");
		assertFalse(ArchiveTaskRuntime.get().isTaskPaused("t_a"));
		assertTrue(ArchiveTaskRuntime.get().isTaskPaused("T_B"));
		assertFalse(ArchiveTaskRuntime.get().isTaskPaused("t_c"));
	}

	@Test
	public void telemetryReportsTheConfigsOfEnabledSchemas() {
		in("100001");
		DB.execute(DBRoute.base, "delete from t_cbs_archi_schema");
		long enabled = ID.genLongId();
		long disabled = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_schema(fid, fenable) values(?, '1'), (?, '0')", new Object[] {enabled, disabled});
		// bill_a ('0') and bill_b ('1') go under the enabled schema (i < 2); bill_c goes under the
		// disabled one and must not be reported.
		String[][] configs = {{"bill_a", "0"}, {"bill_b", "1"}, {"bill_c", "0"}};
		for (int i = 0; i < configs.length; i++) {
			long configId = ID.genLongId();
			DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, ffiltertype, fmovingtype, fenable) values(?, ?, ?, ?, ?)",
					new Object[] {configId, configs[i][0], "bill", configs[i][1], true});
			DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid, fid, fconfigid) values(?, ?, ?)",
					new Object[] {ID.genLongId(), i < 2 ? enabled : disabled, configId});
		}
		// Moving type '0' is reported as taskType archive and '1' as dataclean.
		String report = new ArchiveServiceOperationCollect().collect().toString();
		assertTrue(report, report.startsWith("[Archive ") && report.contains("archiveEnable=true"));
		assertTrue(report, report.contains("{\"taskType\":\"archive\",\"entitynumber\":\"bill_a\"}"));
		assertTrue(report, report.contains("{\"taskType\":\"dataclean\",\"entitynumber\":\"bill_b\"}"));
		assertFalse(report, report.contains("bill_c"));
		DB.execute(DBRoute.base, "delete from t_cbs_archi_schema where fid in (?, ?)", new Object[] {enabled, disabled});
	}

	/**
	 * Keeps the tenant of the configured account and overrides only the account id.
	 */
	private static RequestContext in(String accountId) {
		RequestContext rc = AccountContext.set();
		rc.setAccountId(accountId);
		return rc;
	}

	/**
	 * Polls up to 100 times at 100 ms, then checks once more, so a condition still false after
	 * about ten seconds fails the test.
	 */
	private static void waitFor(BooleanSupplier check) throws InterruptedException {
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
			Thread.sleep(100L);
		}
		assertTrue(check.getAsBoolean());
	}
}
