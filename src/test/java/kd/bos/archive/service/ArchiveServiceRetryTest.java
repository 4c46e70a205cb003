/*
 * Seeds two FAILED root tasks whose last try and modify time were an hour ago: one has used no
 * retries and the other has used three. ArchiveService is started and the test polls until the
 * first task is run again. Its config id matches no config row, so it ends FAILED again, now with
 * one retry counted. The second task, read after stop, must still show three retries and no start
 * time.
 */
package kd.bos.archive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * A failed task whose last try is older than the retry interval is queued again and run by the dispatcher; one
 * that has used up its retries stays failed.
 */
public class ArchiveServiceRetryTest {

	@Test
	public void failedTaskIsRetriedWithinTheLimit() throws Exception {
		AccountContext.set();
		DB.execute(DBRoute.base, "delete from t_cbs_archi_task");
		// An hour back places the last try beyond the retry interval this test relies on.
		Date longAgo = new Date(System.currentTimeMillis() - 3600000L);
		long retried = insertFailedTask("test_retry_bill", 0, longAgo);
		long exhausted = insertFailedTask("test_retry_bill_done", 3, longAgo);

		ArchiveService.get().start();
		try {
			ArchiveTaskEntity task = waitForRun(retried);
			assertNotNull("the failed task was queued again and run", task);
			assertEquals(1, task.getRetrytimes());
			assertEquals(ArchiveTaskStatusEnum.FAILED, task.getTaskstatus());
		} finally {
			ArchiveService.get().stop();
		}
		ArchiveTaskEntity untouched = ArchiveTaskRepository.get().loadTask(exhausted);
		assertEquals(3, untouched.getRetrytimes());
		assertNull(untouched.getStarttime());
	}

	/**
	 * Polls 120 times at 250 ms, about 30 s. A start time alone is not enough, because the task
	 * must also be back at FAILED, which shows the run has finished.
	 */
	private static ArchiveTaskEntity waitForRun(long taskId) throws InterruptedException {
		for (int i = 0; i < 120; i++) {
			ArchiveTaskEntity task = ArchiveTaskRepository.get().loadTask(taskId);
			if (task.getStarttime() != null && task.getTaskstatus() == ArchiveTaskStatusEnum.FAILED) {
				return task;
			}
			Thread.sleep(250L);
		}
		return null;
	}

	/**
	 * The task is a root: its parent is 0 and its root is itself, at node taskstart. Its create,
	 * modify and last retry times all equal lastTry.
	 */
	private static long insertFailedTask(String entity, int retryTimes, Date lastTry) {
		long id = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_task(fid, fparentid, frootid, fconfigid, fentitynumber, ftasktype, ftasknode,"
				+ " ftaskstatus, fretrytimes, flastretrytime, fmodifytime, fcreatetime) values(?, 0, ?, ?, ?, 'archive', 'taskstart', ?, ?, ?, ?, ?)",
				new Object[] {id, id, ID.genLongId(), entity, ArchiveTaskStatusEnum.FAILED.getKey(), retryTimes, lastTry, lastTry, lastTry});
		return id;
	}
}
