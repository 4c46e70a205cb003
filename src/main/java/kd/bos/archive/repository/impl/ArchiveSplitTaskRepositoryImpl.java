/*
 * Reads and updates batch rows in t_cbs_archi_splittask through DB on the base route, where each
 * row describes one page of an entity's data under a parent task (ftaskid). insertSplitTask writes
 * one UNEXECUTED row per SplitInfo with fseq numbered from 1, and the loaders return rows sorted
 * by that fseq. The update methods change a row's ftaskstatus or ftasknode only when its current
 * value matches an expected one, and return the affected row count so a caller can tell whether
 * the transition happened. countSplitTaskUnclosed reports how many batches of a task have not
 * reached SUCCESS.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 
 * 实现了分批子任务的查询、批量插入、修改重置任务信息等操作
 *
 */
public class ArchiveSplitTaskRepositoryImpl implements ArchiveSplitTaskRepository, ArchiveLogable {

	/**
	 * The class keeps no per-call state, so this one shared instance can serve any caller.
	 */
	public static final ArchiveSplitTaskRepositoryImpl instance = new ArchiveSplitTaskRepositoryImpl();

	/**
	 * Returns the parent task's batches still UNEXECUTED, in fseq order, by handing a WHERE
	 * fragment and its two parameters to the private loader.
	 */
	@Override
	public List<ArchiveSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" ftaskid = ?");
		sql.append(" and ftaskstatus = ?");
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(taskId);
		paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
		return loadSplitTaskList(sql.toString(), paramList);
	}

	/**
	 * Selects all columns, appends the caller's WHERE fragment when one is given, and sorts by
	 * fseq so batches come back in the order insertSplitTask numbered them. paramList needs one
	 * value per placeholder in condition, in the same order, and is converted with toArray even
	 * when condition is null.
	 */
	private List<ArchiveSplitTaskEntity> loadSplitTaskList(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,ftaskid,fentitynumber,fseq,findex,fpagesize,fpagenum,fheadpk,ftailpk ");
		sql.append(" ,ftasknode,ftaskstatus,fstarttime,fendtime,fprogresssign,fcreatetime,fmodifytime ");
		sql.append(" from t_cbs_archi_splittask ");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		sql.append(" order by fseq asc ");
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			List<ArchiveSplitTaskEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveSplitTaskEntity splitEntity = new ArchiveSplitTaskEntity();
				splitEntity.setId(rs.getLong("fid"));
				splitEntity.setTaskid(rs.getLong("ftaskid"));
				splitEntity.setEntitynumber(rs.getString("fentitynumber"));
				splitEntity.setSeq(rs.getInt("fseq"));
				splitEntity.setIndex(rs.getInt("findex"));
				splitEntity.setPagesize(rs.getInt("fpagesize"));
				splitEntity.setPagenum(rs.getInt("fpagenum"));
				splitEntity.setHeadpk(rs.getString("fheadpk"));
				splitEntity.setTailpk(rs.getString("ftailpk"));
				// Status and node are stored as keys and mapped back to enums through their from
				// methods.
				splitEntity.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString("ftaskstatus")));
				splitEntity.setTasknode(ArchiveTaskNodeEnum.from(rs.getString("ftasknode")));
				splitEntity.setStarttime(rs.getTimestamp("fstarttime"));
				splitEntity.setEndtime(rs.getTimestamp("fendtime"));
				splitEntity.setProgresssign(rs.getString("fprogresssign"));
				splitEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				splitEntity.setModifytime(rs.getTimestamp("fmodifytime"));
				ret.add(splitEntity);
			}
			return ret;
		});
	}

	/**
	 * 根据子任务id取得子任务信息
	 */
	@Override
	public ArchiveSplitTaskEntity loadSplitTask(long taskId) {
		// Here taskId is matched against fid, the batch's own id, not against the parent ftaskid.
		String condition = " fid = ? ";
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(taskId);
		List<ArchiveSplitTaskEntity> ret = loadSplitTaskList(condition, paramList);
		// Returns the first matching row, or null when no row has this fid.
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	public List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId) {
		String condition = " ftaskid = ?";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(taskId);
		return loadSplitTaskList(condition, paramList);
	}

	/**
	 * Moves one batch's ftasknode from curNode to nextNode; the ftasknode guard makes this a
	 * compare-and-set, so it returns 0 when the batch is no longer at curNode.
	 */
	@Override
	public int setNextTaskNode(long taskId, ArchiveTaskNodeEnum curNode, ArchiveTaskNodeEnum nextNode) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_splittask ");
		sql.append(" set ftasknode = ? ");
		sql.append(" where fid = ? and ftasknode = ? ");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {
				nextNode.getKey(), taskId, curNode.getKey()
		});
	}

	/**
	 * The returned count is the number of batches reset, so 0 means none of the task's batches was
	 * executing, paused or failed.
	 */
	@Override
	public int setSplitTaskUnexecuted(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_splittask ");
		sql.append(" set ftaskstatus = ? ");
		// This matches on ftaskid, so it resets every executing, paused or failed batch of the
		// parent task; rows already SUCCESS are left as they are.
		sql.append(" where ftaskid = ? and ftaskstatus in(?,?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {
				ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskId,
				ArchiveTaskStatusEnum.EXECUTING.getKey(),
				ArchiveTaskStatusEnum.PAUSE.getKey(),
				ArchiveTaskStatusEnum.FAILED.getKey()
		});
	}

	/**
	 * 联级同步数据已经同步完成，标记子任务未下发，进入数据清理阶段
	 * 
	 * @param taskid
	 */
	@Override
	public int setUnexecutedByBarrier(long taskid) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_splittask ");
		sql.append(" set ftasknode = ? , ftaskstatus = ? ");
		// Only batches that finished with SUCCESS at the CASCADEBARRIER node move on: they are
		// placed at DATACLEAN and reset to UNEXECUTED so they can be taken up again for that node,
		// while batches at any other node or status stay as they are.
		sql.append(" where ftaskid = ? and ftasknode = ? and ftaskstatus = ? ");
		return DB.update(DBRoute.base, sql.toString(),
				new Object[] {
						ArchiveTaskNodeEnum.DATACLEAN.getKey(),
						ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskid,
						ArchiveTaskNodeEnum.CASCADEBARRIER.getKey(),
						ArchiveTaskStatusEnum.SUCCESS.getKey()});
	}
	
	/**
	 * 标记子任务执行成功
	 * 
	 * @param subTaskid
	 */
	@Override
	public int updateSplitTaskSuccess(long subTaskid) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_splittask ");
		sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
		sql.append(", fendtime = ? ");
		// A batch may finish from EXECUTING or PAUSE; in any other status nothing changes and 0 is
		// returned. fmodifytime and fendtime both get the current time.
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

	/**
	 * Guarded status change of one batch, with taskId used as its fid; only ftaskstatus and
	 * fmodifytime are written, start and end times stay as they are.
	 */
	@Override
	public int setNextSplitTaskstatus(long taskId, ArchiveTaskStatusEnum curTaskstatus, ArchiveTaskStatusEnum nextTaskstatus) {
		return setTaskstatus(taskId, curTaskstatus, nextTaskstatus, false, false);
	}

	@Override
	public long countSplitTaskUnclosed(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_splittask ");
		// Counts every batch of the task whose status is not SUCCESS, UNEXECUTED ones included; 0
		// also results when the task has no batches.
		sql.append(" where ftaskid = ? and ftaskstatus != ? ");
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(taskId);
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
	 * Claims an UNEXECUTED batch and stamps fstarttime; a return of 0 means the batch was not
	 * UNEXECUTED, so the claim did not take.
	 */
	@Override
	public int updateSplitTaskExecuting(long subTaskid) {
		return setTaskstatus(subTaskid, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING, true, false);
	}

	/**
	 * SET columns grow with isStart and isEnd, and parameters are appended in the same order: new
	 * status, modify time, optional start, optional end, fid, expected status. For example isStart
	 * true and isEnd false gives five parameters: status, now, now, fid, current status.
	 */
	private int setTaskstatus(long subTaskid, ArchiveTaskStatusEnum curTaskstatus, ArchiveTaskStatusEnum nextTaskstatus, boolean isStart, boolean isEnd) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_splittask ");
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
	public void deleteSplitTask(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" delete from t_cbs_archi_splittask ");
		sql.append(" where ftaskid = ? ");
		DB.execute(DBRoute.base, sql.toString(), new Object[] {
				taskId
		});
	}

	@Override
	public void insertSplitTask(long taskId, String entitynumber, ArchiveTaskNodeEnum taskNodeEnum, List<SplitInfo> splitList) {
		StringBuilder sql = new StringBuilder();
		sql.append("insert into t_cbs_archi_splittask (");
		sql.append(" fid,ftaskid,fentitynumber,fseq,findex,fpagenum,fpagesize,fheadpk,ftailpk,");
		sql.append(" ftaskstatus,ftasknode,fcreatetime ");
		sql.append(" )values (?,?,?,?,?,?,?,?,?,?,?,?)");
		List<Object[]> paramList = new ArrayList<>(splitList.size());
		// Each SplitInfo becomes one row whose fseq is its 1-based position in splitList; a list
		// of three splits yields fseq 1, 2 and 3, each row with a freshly generated fid.
		for (int i = 0; i < splitList.size(); i++) {
			List<Object> obj = new ArrayList<>(12);
			obj.add(ID.genLongId());
			obj.add(taskId);
			obj.add(entitynumber);
			obj.add(i + 1); // 子任务执行顺序
			// toList must yield exactly five values in the column order findex, fpagenum,
			// fpagesize, fheadpk, ftailpk, filling the fifth to ninth placeholders; any other
			// count shifts the status, node and create time out of place.
			obj.addAll(splitList.get(i).toList());
			obj.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
			obj.add(taskNodeEnum.getKey());
			obj.add(new Date());
			paramList.add(obj.toArray());
		}
		// All rows are sent in one executeBatch call, after the insert text is passed through
		// ArchiveUtil.wrapSQL.
		DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramList);
	}
}
