/*
 * Drives the task repository through one schedule's task cycle: enabled configs become unexecuted
 * tasks, one task is claimed, moved to its last node and marked successful. The counts returned by
 * the updates show that a claim and a node change succeed only from the expected current state.
 * The other task, left unexecuted, keeps the schedule from counting as ended.
 */
package kd.bos.archive.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * The task queue the dispatcher runs on, on PostgreSQL: a schedule's configs become queued tasks, a task is
 * claimed once, and it ends after its last node.
 */
public class ArchiveTaskRepositoryTest {

	@Test
	public void scheduleConfigsBecomeTasksThatAreClaimedOnceAndEnd() {
		AccountContext.set();
		long scheduleId = ID.genLongId();
		// Two enabled configs, archive ('0') and clean ('1'), plus a disabled one, all under the
		// same schedule; only the two enabled ones are loaded.
		long archiveConfig = insertConfig(scheduleId, "0", true);
		long cleanConfig = insertConfig(scheduleId, "1", true);
		insertConfig(scheduleId, "0", false);

		List<ArchiveConfigEntity> configs = ArchiveConfigRepository.get().loadScheduleConfigList(scheduleId);
		assertEquals(2, configs.size());
		long recordId = ID.genLongId();
		// insertTask returns the number of tasks written, one per config passed.
		assertEquals(2, ArchiveTaskRepository.get().insertTask(recordId, "batch" + recordId, scheduleId, configs));

		List<ArchiveTaskEntity> tasks = ArchiveTaskRepository.get().loadUnexecutedTaskList(" fscheduleid = ?",
				new ArrayList<>(Arrays.asList(scheduleId)));
		assertEquals(2, tasks.size());
		// The order of the loaded tasks is not assumed; the archive task is picked by its config
		// id.
		ArchiveTaskEntity task = tasks.get(0).getConfigid() == archiveConfig ? tasks.get(0) : tasks.get(1);
		ArchiveTaskEntity cleanTask = tasks.get(0) == task ? tasks.get(1) : tasks.get(0);
		assertEquals(ArchiveTaskTypeEnum.ARCHIVE, task.getTasktype());
		assertEquals(cleanConfig, cleanTask.getConfigid());
		assertEquals(ArchiveTaskTypeEnum.DATACLEAN, cleanTask.getTasktype());
		assertEquals(ArchiveTaskNodeEnum.TASKSTART, task.getTasknode());
		assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, task.getTaskstatus());
		assertEquals(recordId, task.getSchedulercdid());

		ArchiveTaskRepository repository = ArchiveTaskRepository.get();
		// The first claim updates one row; the second updates none, since the task is no longer
		// unexecuted.
		assertEquals(1, repository.updateExecuting(task.getId(), "node", "host", "instance"));
		assertEquals(0, repository.updateExecuting(task.getId(), "node", "host", "instance"));
		assertEquals(ArchiveTaskStatusEnum.EXECUTING, repository.loadTask(task.getId()).getTaskstatus());
		assertFalse(repository.checkTaskEnd(task.getId()));

		// The node moves only from the expected current node: PKINSERT does not match and changes
		// nothing, while TASKSTART matches.
		assertEquals(0, repository.setNextTaskNode(task.getId(), ArchiveTaskNodeEnum.PKINSERT, ArchiveTaskNodeEnum.TASKEND));
		assertEquals(1, repository.setNextTaskNode(task.getId(), ArchiveTaskNodeEnum.TASKSTART, ArchiveTaskNodeEnum.TASKEND));
		assertEquals(1, repository.updateSuccess(task.getId()));
		assertTrue(repository.checkTaskEnd(task.getId()));
		// The clean task is still unexecuted, so the schedule has not ended and one queued task
		// remains.
		assertFalse(repository.checkLastScheduleEnd(scheduleId));
		assertEquals(1, repository.loadUnexecutedTaskList(" fscheduleid = ?", new ArrayList<>(Arrays.asList(scheduleId))).size());
	}

	/**
	 * Enabled flag as given; entity test_bill with filter type bill, and one schedule entry
	 * linking the config to the schedule.
	 */
	static long insertConfig(long scheduleId, String movingType, boolean enable) {
		long configId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, ffiltertype, fmovingtype, fenable) values(?, ?, ?, ?, ?)",
				new Object[] {configId, "test_bill", "bill", movingType, enable});
		DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid, fid, fconfigid) values(?, ?, ?)",
				new Object[] {ID.genLongId(), scheduleId, configId});
		return configId;
	}
}
