/*
 * Registers two listener entries that name this class and a service name, then runs an archive
 * schedule once to success and once to failure. It checks that each named service got one notice
 * per run carrying the result, task id, entity, route and count. The dispatcher builds each
 * service by calling the static getService with the listener's service name. Every built service
 * appends to the shared received list, which the test polls because notices may arrive after the
 * run returns.
 */
package kd.bos.archive.task;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyService;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyServiceListener;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyServiceListener.ArchiveResultNotifyListener;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A finished and a failed archive task each publish their result, and every service registered for result notices
 * receives it through the dispatch service. This class is also the service factory the dispatch service calls.
 */
public class ArchiveResultNotifyTest {

	/**
	 * Shared by every built service and the test thread; the copy-on-write list lets a notice be
	 * appended while the test copies the list during polling.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<>();

	public static ArchiveResultNotifyService getService(String serviceName) {
		// Each notice becomes one line such as "first SUCCESS 42 test_archive_bill arc1 2"; the
		// set comparison below ignores the order in which the two services receive it.
		return body -> received.add(serviceName + " " + body.getResult() + " " + body.getTaskId() + " " + body.getEntityName()
				+ " " + body.getArchiveRoute() + " " + body.getCount());
	}

	@Test
	public void finishedAndFailedTasksNotifyEveryRegisteredService() throws Exception {
		ArchiveJobTest job = new ArchiveJobTest();
		job.setUp();
		try {
			for (String serviceName : new String[] {"first", "second"}) {
				ArchiveResultNotifyServiceListener.registerArchiveResultNotifyListener(
						new ArchiveResultNotifyListener("bos", ArchiveResultNotifyTest.class.getName(), serviceName));
			}
			// Moving type "0" with a filter on billstatus = C, so the first run moves the closed
			// test bills.
			long scheduleId = ArchiveJobTest.insertSchedule("0", "[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]");
			long taskId = ArchiveJobTest.runSchedule(scheduleId).getId();
			assertEquals(Set.of("first SUCCESS " + taskId + " test_archive_bill arc1 2", "second SUCCESS " + taskId + " test_archive_bill arc1 2"),
					receivedTwo());

			// The archive table gets a column the move can't fill, so the next run fails.
			DB.execute(DBRoute.of("arc1"), "alter table t_test_archive_bill add column fblock int not null default 0");
			// Dropping the default leaves fblock not null with no value, so inserting a moved row
			// without it is rejected. Closing bill 3 gives the second run a bill to move, so that
			// run fails with count 0.
			DB.execute(DBRoute.of("arc1"), "alter table t_test_archive_bill alter column fblock drop default");
			DB.execute(DBRoute.base, "update t_test_archive_bill set fbillstatus = 'C' where fid = 3");
			// Cleared so the two success lines cannot satisfy the wait for the failure notices.
			received.clear();
			ArchiveService.scheduleArchiveTask(scheduleId);
			// The scheduling call returns no task, so the failed run's id is read back as the
			// schedule's task with the largest id.
			long failedId = DB.query(DBRoute.base, "select max(fid) from t_cbs_archi_task where fscheduleid = ?", new Object[] {scheduleId},
					rs -> rs.next() ? rs.getLong(1) : 0L);
			assertEquals(Set.of("first FAILED " + failedId + " test_archive_bill arc1 0", "second FAILED " + failedId + " test_archive_bill arc1 0"),
					receivedTwo());
		} finally {
			job.tearDown();
		}
	}

	private static Set<String> receivedTwo() throws InterruptedException {
		// Waits at most 300 × 100 ms = 30 s for two lines; on time-out it returns whatever
		// arrived, so the assertion shows what is missing.
		for (int i = 0; i < 300 && received.size() < 2; i++) {
			Thread.sleep(100L);
		}
		return new HashSet<>(received);
	}
}
