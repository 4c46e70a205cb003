/*
 * Keeps subtask rows in t_cbs_archi_subtask, each tied to a parent task, an entity, an fmvtable
 * value and a subtask type, and reads and writes them through DB on the base route.
 * checkExistsSubTask lets a caller test for a task, fmvtable and type combination before
 * insertSubTask adds an UNEXECUTED row. Loaders return rows sorted by fid. Status updates are
 * guarded by the expected current status and return affected row counts, and countSubTaskUnclosed
 * tells how many subtasks of one type are not yet SUCCESS.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 
 * 实现了子任务的查询、插入、修改重置任务信息等操作
 *
 */
public class ArchiveSubTaskRepositoryImpl implements ArchiveSubTaskRepository, ArchiveLogable {

	public static final ArchiveSubTaskRepositoryImpl instance = new ArchiveSubTaskRepositoryImpl();

	/**
	 * Returns the task's UNEXECUTED subtasks of one type, in fid order.
	 */
	@Override
	public List<ArchiveSubTaskEntity> loadUnexecutedSubTaskList(long taskId, ArchiveSubTaskTypeEnum taskTypeEnum) {
		StringBuilder sql = new StringBuilder();
		sql.append(" ftaskid = ?");
		sql.append(" and ftasktype = ?");
		sql.append(" and ftaskstatus = ?");
		List<Object> paramList = new ArrayList<>(3);
		paramList.add(taskId);
		paramList.add(taskTypeEnum.getKey());
		paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
		return loadSubTaskList(sql.toString(), paramList);
	}

	/**
	 * Sorts by fid, as the selected columns include no sequence column. paramList needs one value
	 * per placeholder in condition, in order.
	 */
	private List<ArchiveSubTaskEntity> loadSubTaskList(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,ftaskid,fentitynumber,fmvtable,ftasktype ");
		sql.append(" ,ftaskstatus,fstarttime,fendtime,fprogresssign,fcreatetime,fmodifytime ");
		sql.append(" from t_cbs_archi_subtask ");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		sql.append(" order by fid asc ");
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			List<ArchiveSubTaskEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveSubTaskEntity subTaskEntity = new ArchiveSubTaskEntity();
				subTaskEntity.setId(rs.getLong("fid"));
				subTaskEntity.setTaskid(rs.getLong("ftaskid"));
				subTaskEntity.setEntitynumber(rs.getString("fentitynumber"));
				subTaskEntity.setMvtable(rs.getString("fmvtable"));
				subTaskEntity.setTasktype(ArchiveSubTaskTypeEnum.from(rs.getString("ftasktype")));
				subTaskEntity.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString("ftaskstatus")));
				subTaskEntity.setStarttime(rs.getTimestamp("fstarttime"));
				subTaskEntity.setEndtime(rs.getTimestamp("fendtime"));
				subTaskEntity.setProgresssign(rs.getString("fprogresssign"));
				subTaskEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				subTaskEntity.setModifytime(rs.getTimestamp("fmodifytime"));
				ret.add(subTaskEntity);
			}
			return ret;
		});
	}

	@Override
	public int setSubTaskUnexecuted(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_subtask ");
		sql.append(" set ftaskstatus = ? ");
		// Resets every executing, paused or failed subtask of the parent task, whatever its type;
		// SUCCESS and UNEXECUTED rows stay as they are.
		sql.append(" where ftaskid = ? and ftaskstatus in(?,?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {
				ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskId,
				ArchiveTaskStatusEnum.EXECUTING.getKey(),
				ArchiveTaskStatusEnum.PAUSE.getKey(),
				ArchiveTaskStatusEnum.FAILED.getKey()
		});
	}

	/**
	 * Same reset for several parent tasks at once. The status keys are added to params before the
	 * ids because the status placeholders come first in the SQL.
	 */
	@Override
	public int setSubTaskUnexecuted(List<Long> idList) {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_subtask ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where  ftaskstatus in(?,?,?)");
		params.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
		params.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
		params.add(ArchiveTaskStatusEnum.PAUSE.getKey());
		params.add(ArchiveTaskStatusEnum.FAILED.getKey());
		params.addAll(idList);
		// The IN list starts with one placeholder and adds one more per further id, so three ids
		// give in( ? ,? ,? ).
		sql.append(" and ftaskid in( ");
		sql.append(" ? ");
		for (int i = 1; i < idList.size(); i++) {
			sql.append(" ,? ");
		}
		sql.append(") ");
		return DB.update(DBRoute.base, sql.toString(), params.toArray());
	}

	/**
	 * 给定子任务id，标记子任务失败
	 * 
	 * @param subTaskid
	 */
	@Override
	public int setSubTaskFailedBySubTaskId(long subTaskid) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_subtask ");
		sql.append(" set ftaskstatus = ? ");
		// Only an EXECUTING subtask can be failed; a paused, finished or unstarted one is left
		// alone and 0 is returned.
		sql.append(" where fid = ? and ftaskstatus = ? ");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {
				ArchiveTaskStatusEnum.FAILED.getKey(), subTaskid,
				ArchiveTaskStatusEnum.EXECUTING.getKey() });
	}

	/**
	 * 标记子任务执行成功
	 * 
	 * @param subTaskid
	 */
	@Override
	public int updateSubTaskSuccess(long subTaskid) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_subtask ");
		sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
		sql.append(", fendtime = ? ");
		// A subtask may finish from EXECUTING or PAUSE; fmodifytime and fendtime both get the
		// current time, and any other status leaves the row unchanged.
		sql.append(" where fid = ? and ftaskstatus in(?,?) ");
		List<Object> paramList = new ArrayList<>(6);
		paramList.add(ArchiveTaskStatusEnum.SUCCESS.getKey());
		paramList.add(new Date());
		paramList.add(new Date());
		paramList.add(subTaskid);
		paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
		paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
		Object[] params = paramList.toArray();
		return DB.update(DBRoute.base, sql.toString(), params);
	}

	@Override
	public long countSubTaskUnclosed(long taskId, ArchiveSubTaskTypeEnum taskTypeEnum) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_subtask ");
		// Counts subtasks of one type that are not SUCCESS, UNEXECUTED included; 0 also results
		// when no subtask of that type exists.
		sql.append(" where ftaskid = ? and ftasktype = ? and ftaskstatus != ? ");
		List<Object> paramList = new ArrayList<>(3);
		paramList.add(taskId);
		paramList.add(taskTypeEnum.getKey());
		paramList.add(ArchiveTaskStatusEnum.SUCCESS.getKey());
		Object[] params = paramList.toArray();
		return DB.query(DBRoute.base, sql.toString(), params, rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
	}

	/**
	 * Claims an UNEXECUTED subtask and stamps fstarttime; 0 means it was not UNEXECUTED at that
	 * moment, so the claim did not take.
	 */
	@Override
	public int updateSubTaskExecuting(long subTaskid) {
		return setTaskstatus(subTaskid, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING, true, false);
	}

	/**
	 * SET columns and parameters are appended in matching order: status, modify time, optional
	 * start, optional end, then fid and expected status. With isStart true and isEnd false there
	 * are five parameters.
	 */
	private int setTaskstatus(long subTaskid, ArchiveTaskStatusEnum curTaskstatus, ArchiveTaskStatusEnum nextTaskstatus, boolean isStart, boolean isEnd) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_subtask ");
		sql.append(" set ftaskstatus = ?,fmodifytime = ? ");
		if (isStart) {
			sql.append(", fstarttime = ? ");
		}
		if (isEnd) {
			sql.append(", fendtime = ? ");
		}
		sql.append(" where fid = ? and ftaskstatus = ? ");
		List<Object> paramList = new ArrayList<>(6);
		paramList.add(nextTaskstatus.getKey());
		paramList.add(new Date());
		if (isStart) {
			paramList.add(new Date());
		}
		if (isEnd) {
			paramList.add(new Date());
		}
		paramList.add(subTaskid);
		paramList.add(curTaskstatus.getKey());
		Object[] params = paramList.toArray();
		return DB.update(DBRoute.base, sql.toString(), params);
	}

	@Override
	public boolean checkExistsSubTask(long taskId, String mvtable, ArchiveSubTaskTypeEnum taskTypeEnum) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_subtask ");
		sql.append(" where ftaskid = ? and fmvtable = ? and ftasktype = ? ");
		List<Object> paramList = new ArrayList<>(3);
		paramList.add(taskId);
		paramList.add(mvtable);
		paramList.add(taskTypeEnum.getKey());
		Object[] params = paramList.toArray();
		return DB.query(DBRoute.base, sql.toString(), params, rs -> {
			// True when at least one row matches task, fmvtable and type, so several matching rows
			// also count as existing.
			if (rs.next() && rs.getLong(1) > 0L) {
				return true;
			}
			return false;
		});
	}

	@Override
	public void insertSubTask(long taskId, String mvtable, String entitynumber, ArchiveSubTaskTypeEnum taskTypeEnum) {
		StringBuilder sql = new StringBuilder();
		sql.append("insert into t_cbs_archi_subtask (");
		sql.append(" fid,ftaskid,fentitynumber,fmvtable,ftasktype,");
		sql.append(" ftaskstatus,fcreatetime ");
		sql.append(" )values (?,?,?,?,?,?,?)");
		// Each call adds a row with a fresh fid and UNEXECUTED status and makes no existence check
		// of its own; checkExistsSubTask answers that question.
		long id = ID.genLongId();
		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] {
				id, taskId, entitynumber, mvtable, taskTypeEnum.getKey(),
				ArchiveTaskStatusEnum.UNEXECUTED.getKey(), new Date() });
	}
}
