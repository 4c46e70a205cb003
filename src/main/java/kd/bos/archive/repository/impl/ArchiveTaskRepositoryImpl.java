/*
 * Stores and reads archive task rows in the t_cbs_archi_task table on the base database route,
 * keeping no state of its own, so the table is the only shared state. Every read passes a
 * caller-built where fragment and its ordered parameters to one private loader, which maps each
 * row to an ArchiveTaskEntity. Status and node changes are conditional updates that name the
 * expected current value in the where clause, so the returned row count tells the caller whether
 * the change happened. Inserts create root tasks per schedule config, copies, cascade children,
 * reverse unarchive tasks and data-sync tasks, all starting at TASKSTART and UNEXECUTED.
 * Completion checks count the rows still in an open status.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * Repository over the task table; it declares no fields apart from the shared instance, so every
 * call works only on its arguments and the database.
 */
public class ArchiveTaskRepositoryImpl implements ArchiveTaskRepository, ArchiveLogable {

    /**
     * Single shared instance; since the class keeps no fields, callers sharing it share no
     * in-memory data.
     */
    public static final ArchiveTaskRepositoryImpl instance = new ArchiveTaskRepositoryImpl();

    /**
     * The condition is a where fragment whose placeholders are already filled, in order, by
     * paramList; two status keys are appended to that same list, so the caller's list is changed.
     * When condition is null the passed list is ignored and replaced. Example: condition "
     * fentitynumber = ? " with ["x"] yields " fentitynumber = ?  and  ftaskstatus in(?,?)" with
     * ["x", UNEXECUTED key, PAUSE key].
     */
    @Override
    public List<ArchiveTaskEntity> loadUnexecutedTaskList(String condition, List<Object> paramList) {
        StringBuilder sql = new StringBuilder();
        if (condition != null) {
            sql.append(condition).append(" and ");
        } else {
            // Without a condition only the two status placeholders remain, so a fresh list of two
            // is enough.
            paramList = new ArrayList<>(2);
        }

        sql.append(" ftaskstatus in(?,?)");
        // 未开始
        paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
        // 暂停的
        paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());

        return loadTaskList(sql.toString(), paramList);
    }

    /**
     * Finds tasks of one entity that have started but not closed: EXECUTING, FAILED, PAUSE or
     * SUSPENDED. UNEXECUTED, CASCADE, SUCCESS and TERMINATED tasks are left out.
     */
    @Override
    public List<ArchiveTaskEntity> loadUnFinishedTaskList(String entitynumber) {
        List<Object> paramList = new ArrayList<>();
        // 根据实体
        StringBuilder sql = new StringBuilder();
        sql.append(" fentitynumber =? ");
        paramList.add(entitynumber);

        // 执行中，失败，暂停，挂起
        sql.append(" and ftaskstatus in(?,?,?,?)");
        paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
        paramList.add(ArchiveTaskStatusEnum.FAILED.getKey());
        paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
        paramList.add(ArchiveTaskStatusEnum.SUSPENDED.getKey());

        return loadTaskList(sql.toString(), paramList);
    }

    /**
     * Returns only the FAILED tasks of one schedule; the parameter order matches the placeholders,
     * the schedule id first and then the status.
     */
    @Override
    public List<ArchiveTaskEntity> loadFailedTaskListByScheduleId(long scheduleId) {
        List<Object> paramList = new ArrayList<>();
        // 根据调度
        StringBuilder sql = new StringBuilder();
        sql.append(" fscheduleid =? ");
        paramList.add(scheduleId);

        // 失败
        sql.append(" and ftaskstatus = ?");
        paramList.add(ArchiveTaskStatusEnum.FAILED.getKey());

        return loadTaskList(sql.toString(), paramList);
    }

    /**
     * Finds tasks of one entity that have not yet reached a running or final state (UNEXECUTED,
     * PAUSE or CASCADE).
     */
    @Override
    public List<ArchiveTaskEntity> loadAbortTaskList(String entitynumber) {
        List<Object> paramList = new ArrayList<>(3);
        // 根据实体
        StringBuilder sql = new StringBuilder();
        sql.append(" fentitynumber =? ");
        paramList.add(entitynumber);

        // 未开始的，暂停的，级联的
        sql.append(" and ftaskstatus in(?,?,?)");
        paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
        paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
        paramList.add(ArchiveTaskStatusEnum.CASCADE.getKey());

        return loadTaskList(sql.toString(), paramList);
    }

    /**
     * Loads every task of a schedule whatever its status, still limited by the loader's row cap.
     */
    @Override
    public List<ArchiveTaskEntity> loadTaskList(long scheduleid) {
        String condition = " fscheduleid = ? ";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(scheduleid);
        return loadTaskList(condition, paramList);
    }

    /**
     * Returns the task only while it is UNEXECUTED, CASCADE or PAUSE, and null otherwise,
     * including when no row has that id.
     */
    @Override
    public ArchiveTaskEntity loadUnexecutedTask(long taskId) {
        List<Object> paramList = new ArrayList<>(1);
        StringBuilder sql = new StringBuilder();
        // 根据id
        sql.append(" fid = ? ").append(" and ");
        // 未开始，级联，暂停
        sql.append(" ftaskstatus in(?,?,?)");

        // The task id is added first because the fid placeholder comes before the three status
        // placeholders in the fragment above.
        paramList.add(taskId);
        paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
        paramList.add(ArchiveTaskStatusEnum.CASCADE.getKey());
        paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());

        List<ArchiveTaskEntity> ret = loadTaskList(sql.toString(), paramList);

        // fid identifies a single row, so the list has at most one entry here.
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Every task in the tree of rootId that is not TERMINATED. Root tasks are inserted with
     * frootid equal to their own fid, so the root itself is included alongside its cascade
     * children.
     */
    @Override
    public List<ArchiveTaskEntity> loadBarrierTask(long rootId) {
        String condition = " frootid = ? and ftaskstatus != ? ";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(rootId);
        paramList.add(ArchiveTaskStatusEnum.TERMINATED.getKey());
        return loadTaskList(condition, paramList);
    }

    @Override
    public List<ArchiveTaskEntity> loadBarrierTaskList() {
        // Loads all tasks waiting in CASCADE status across every schedule.
        String condition = " ftaskstatus = ? ";
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(ArchiveTaskStatusEnum.CASCADE.getKey());
        return loadTaskList(condition, paramList);
    }

    @Override
    public List<ArchiveTaskEntity> loadRunningTaskList() {
        StringBuilder sql = new StringBuilder();
        List<Object> paramList = new ArrayList<>(2);
        // 执行中，暂停的
        sql.append(" ftaskstatus in(?,?)");
        paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
        paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
        return loadTaskList(sql.toString(), paramList);
    }



    /**
     * Shared loader behind every read. It asks for at most 1000 rows ordered by ascending fid, so
     * callers see the oldest ids first, and rows past the cap are not returned. The placeholders
     * in condition must match paramList in count and order. A null condition selects with no where
     * clause.
     */
    private List<ArchiveTaskEntity> loadTaskList(String condition, List<Object> paramList) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select top 1000 ");
        sql.append(" fid,fparentid,frootid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fstarttime,fendtime,frunnode, ");
        sql.append(" frunhost,fruninstance,fscheduleid,fschedulercdid,fbatchnum,fconfigid,ftotalcount,fbarriercount,fprogress,fprogressdesc, ");
        sql.append(" fprogresssign,fhost,fprepk,findex,fcreatetime,fmodifytime,fretrytimes,flastretrytime ");
        sql.append(" from t_cbs_archi_task ");
        if (condition != null) {
            sql.append(" where ").append(condition);
        }
        sql.append(" order by fid asc");

        // The lambda consumes the whole result set, and the list it builds is the value the query
        // returns; an empty result gives an empty list, never null.
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), (rs) -> {
            List<ArchiveTaskEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ArchiveTaskEntity taskEntity = new ArchiveTaskEntity();

                // By JDBC rules getLong and getInt return 0 for SQL NULL, so missing ids and
                // counts appear as 0, while null timestamps stay null.
                taskEntity.setId(rs.getLong("fid"));
                taskEntity.setParentid(rs.getLong("fparentid"));
                taskEntity.setRootid(rs.getLong("frootid"));
                taskEntity.setEntitynumber(rs.getString("fentitynumber"));
                // The stored type, node and status strings are turned back into enums through each
                // enum's from method.
                taskEntity.setTasktype(ArchiveTaskTypeEnum.from(rs.getString("ftasktype")));
                taskEntity.setTasknode(ArchiveTaskNodeEnum.from(rs.getString("ftasknode")));
                taskEntity.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString("ftaskstatus")));
                taskEntity.setStarttime(rs.getTimestamp("fstarttime"));
                taskEntity.setEndtime(rs.getTimestamp("fendtime"));
                taskEntity.setRunnode(rs.getString("frunnode"));
                taskEntity.setRunhost(rs.getString("frunhost"));
                taskEntity.setRuninstance(rs.getString("fruninstance"));
                taskEntity.setScheduleid(rs.getLong("fscheduleid"));
                taskEntity.setSchedulercdid(rs.getLong("fschedulercdid"));
                taskEntity.setBatchnum(rs.getString("fbatchnum"));
                taskEntity.setConfigid(rs.getLong("fconfigid"));
                taskEntity.setTotalcount(rs.getLong("ftotalcount"));
                taskEntity.setBarriercount(rs.getLong("fbarriercount"));
                taskEntity.setProgress(rs.getString("fprogress"));
                taskEntity.setProgressdesc(rs.getString("fprogressdesc"));
                taskEntity.setProgresssign(rs.getString("fprogresssign"));
                taskEntity.setHost(rs.getString("fhost"));
                taskEntity.setPrepk(rs.getString("fprepk"));
                taskEntity.setIndex(rs.getInt("findex"));
                taskEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
                taskEntity.setModifytime(rs.getTimestamp("fmodifytime"));
                taskEntity.setRetrytimes(rs.getInt("fretrytimes"));
                taskEntity.setLastretrytime(rs.getTimestamp("flastretrytime"));

                ret.add(taskEntity);
            }
            return ret;
        });

    }

    /**
     * Returns the task with this id in any status, or null when no row matches.
     */
    @Override
    public ArchiveTaskEntity loadTask(long taskId) {
        String condition = " fid = ?";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(taskId);
        List<ArchiveTaskEntity> ret = loadTaskList(condition, paramList);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /*********************************************************************************
     *
     * 设置任务节点状态
     *
     * *****************************************************************************
     */
    @Override
    public int setNextTaskNode(long taskId, ArchiveTaskNodeEnum curNode, ArchiveTaskNodeEnum nextNode) {
        // Moves the node forward only if it is still curNode, so two workers racing on the same
        // task cannot both advance it; the result is 1 for the winner and 0 for the loser or for
        // an unknown id.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftasknode = ? ");
        sql.append(" where fid = ? and ftasknode = ? ");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {nextNode.getKey(), taskId, curNode.getKey()});
    }

    @Override
    public int setTaskPause(long taskId) {
        // EXECUTING becomes PAUSE, but only while the task is in the PKINSERT or DATAMIGRATE node;
        // in any other node or status nothing changes and 0 is returned.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus = ? and ftasknode in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.PAUSE.getKey(), taskId,
                ArchiveTaskStatusEnum.EXECUTING.getKey(), ArchiveTaskNodeEnum.PKINSERT.getKey(),
                ArchiveTaskNodeEnum.DATAMIGRATE.getKey()});
    }

    @Override
    public int setTaskContinue(long taskId) {
        // Brings a SUSPENDED or FAILED task back to UNEXECUTED so it can be picked up again; tasks
        // in other statuses are untouched.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskId,
                ArchiveTaskStatusEnum.SUSPENDED.getKey(), ArchiveTaskStatusEnum.FAILED.getKey()});
    }

    @Override
    public int setTaskTerminated(long taskId) {
        // Ends a SUSPENDED or FAILED task for good and stamps the end time; running or unstarted
        // tasks are not terminated by this call.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ? , fendtime = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.TERMINATED.getKey(),
                new Date(), taskId,
                ArchiveTaskStatusEnum.SUSPENDED.getKey(), ArchiveTaskStatusEnum.FAILED.getKey()});
    }

    @Override
    public int setTaskUnexecuted(long taskId) {
        // Resets an EXECUTING, PAUSE or FAILED task to UNEXECUTED; a SUSPENDED or already finished
        // task is left as it is.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskId,
                ArchiveTaskStatusEnum.EXECUTING.getKey(),
                ArchiveTaskStatusEnum.PAUSE.getKey(), ArchiveTaskStatusEnum.FAILED.getKey()});
    }

    @Override
    public int setTaskSuspended(long taskId) {
        // Suspends a task only from EXECUTING or PAUSE; the row count reports whether it was in
        // one of those.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.SUSPENDED.getKey(), taskId,
                ArchiveTaskStatusEnum.EXECUTING.getKey(),
                ArchiveTaskStatusEnum.PAUSE.getKey()});
    }

    /**
     * Claims an UNEXECUTED task: it sets EXECUTING, records where it runs and stamps the start
     * time. A 0 result means another caller claimed it first or the task was not UNEXECUTED.
     */
    @Override
    public int updateExecuting(long taskId, String frunnode, String runhost, String runinstance) {
        return setTaskstatus(taskId, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING, frunnode,
                runhost, runinstance, true, false);
    }

    /**
     * Same claim as updateExecuting, but for a task waiting in CASCADE status.
     */
    @Override
    public int updateCascadeExecuting(long taskId, String frunnode, String runhost, String runinstance) {
        return setTaskstatus(taskId, ArchiveTaskStatusEnum.CASCADE, ArchiveTaskStatusEnum.EXECUTING, frunnode,
                runhost, runinstance, true, false);
    }

    @Override
    public int updateSuccess(long taskId) {
        // EXECUTING becomes SUCCESS, stamping both the modify time and the end time; any other
        // current status leaves the row as it is and returns 0.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
        sql.append(", fendtime = ? ");
        sql.append(" where fid = ? and ftaskstatus = ? ");
        // Parameters are added in the order of the placeholders: status, modify time, end time,
        // then the fid and the expected status.
        List<Object> paramList = new ArrayList<>(5);
        paramList.add(ArchiveTaskStatusEnum.SUCCESS.getKey());
        paramList.add(new Date());

        paramList.add(new Date());

        paramList.add(taskId);
        paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());

        Object[] params = new Object[paramList.size()];
        paramList.toArray(params);
        return DB.update(DBRoute.base, sql.toString(), params);
    }

    @Override
    public int updateCascade(long taskId) {
        // EXECUTING becomes CASCADE with a new modify time; unlike updateSuccess no end time is
        // written, because the task is not finished.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
        sql.append(" where fid = ? and ftaskstatus = ? ");
        List<Object> paramList = new ArrayList<>(5);
        paramList.add(ArchiveTaskStatusEnum.CASCADE.getKey());
        paramList.add(new Date());

        paramList.add(taskId);
        paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());

        Object[] params = new Object[paramList.size()];
        paramList.toArray(params);
        return DB.update(DBRoute.base, sql.toString(), params);
    }

    /**
     * Plain compare-and-set of the status, touching only the modify time and no run location or
     * start or end time.
     */
    @Override
    public int setNextTaskstatus(long taskId, ArchiveTaskStatusEnum curTaskstatus,
            ArchiveTaskStatusEnum nextTaskstatus) {
        return setTaskstatus(taskId, curTaskstatus, nextTaskstatus, null, null, null, false, false);
    }

    /**
     * Builds the update from the optional parts, so the parameter list must be added to in the
     * same order as the SQL. A run value that StringUtils.isEmpty treats as empty leaves that
     * column as it was. The where clause checks the expected current status, so 0 rows means the
     * task was not in curTaskstatus. Example: a call with taskId 42, frunnode "n1", runhost "",
     * runinstance null, isStart true gives set ftaskstatus, fmodifytime, frunnode, fstarttime with
     * params [EXECUTING key, now, "n1", now, 42, UNEXECUTED key].
     */
    private int setTaskstatus(long taskId, ArchiveTaskStatusEnum curTaskstatus, ArchiveTaskStatusEnum nextTaskstatus,
            String frunnode, String runhost, String runinstance, boolean isStart, boolean isEnd) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set ftaskstatus = ?,fmodifytime = ? ");

        List<Object> paramList = new ArrayList<>(7);
        paramList.add(nextTaskstatus.getKey());
        paramList.add(new Date());

        if (!StringUtils.isEmpty(frunnode)) {
            sql.append(", frunnode = ? ");
            paramList.add(frunnode);
        }
        if (!StringUtils.isEmpty(runhost)) {
            sql.append(", frunhost = ? ");
            paramList.add(runhost);
        }
        if (!StringUtils.isEmpty(runinstance)) {
            sql.append(", fruninstance = ? ");
            paramList.add(runinstance);
        }

        if (isStart) {
            sql.append(", fstarttime = ? ");
            paramList.add(new Date());
        }

        if (isEnd) {
            sql.append(", fendtime = ? ");
            paramList.add(new Date());
        }

        // The id and expected status are appended last because their placeholders close the
        // statement.
        sql.append(" where fid = ? and ftaskstatus = ? ");
        paramList.add(taskId);
        paramList.add(curTaskstatus.getKey());

        return DB.update(DBRoute.base, sql.toString(), paramList.toArray());
    }

    /**
     * True once no task created from this config is still open.
     */
    @Override
    public boolean checkLastConfigEnd(long configId) {
        String condition = " fconfigid = ? ";
        // The list must stay mutable: checkLastEnd appends six status keys after the config id.
        List<Object> paramList = new ArrayList<>(6);
        paramList.add(configId);
        return checkLastEnd(condition, paramList);
    }

    /**
     * True once no task of this schedule is still open.
     */
    @Override
    public boolean checkLastScheduleEnd(long scheduleId) {
        String condition = " fscheduleid = ? ";
        List<Object> paramList = new ArrayList<>(6);
        paramList.add(scheduleId);
        return checkLastEnd(condition, paramList);
    }

    /**
     * Counts the rows matching condition that are still in an open status (UNEXECUTED, EXECUTING,
     * FAILED, PAUSE, SUSPENDED or CASCADE) and returns true only when that count is 0. Example:
     * three tasks with statuses SUCCESS, SUCCESS and TERMINATED give 0 and so true, while one
     * FAILED task gives 1 and so false. If nothing matches the condition at all, the count is also
     * 0 and the result is true. The six keys are appended to the caller's list.
     */
    private boolean checkLastEnd(String condition, List<Object> paramList) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(*) from t_cbs_archi_task ");
        sql.append(" where  ");
        sql.append(condition);
        sql.append(" and ftaskstatus in(?,?,?,?,?,?) ");

        paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
        paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
        paramList.add(ArchiveTaskStatusEnum.FAILED.getKey());
        paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
        paramList.add(ArchiveTaskStatusEnum.SUSPENDED.getKey());
        paramList.add(ArchiveTaskStatusEnum.CASCADE.getKey());

        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), (rs) -> {
            if (rs.next() && rs.getLong(1) == 0) {
                return true;
            }
            return false;
        });
    }

    /**
     * Creates one root task per schedule config and returns the size of the config list, which
     * equals the number of rows inserted. Each row uses a new id as both fid and frootid with
     * fparentid 0, and starts with zero counts, TASKSTART and UNEXECUTED. An empty config list
     * inserts nothing, submits nothing and returns 0.
     */
    @Override
    public int insertTask(long recordId, String batchnum, long scheduleId,
            List<ArchiveConfigEntity> scheduleConfigList) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_task(");

        sql.append(
                " fid,fparentid,frootid,fscheduleid,fschedulercdid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,fpendingcount,ftasknode,ftaskstatus,fhost,fcreatetime ");

        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
        sql.append(" ) ");

        List<Object[]> paramsList = new ArrayList<>(scheduleConfigList.size());

        // The local IP is written as the host only in dev mode; otherwise the column gets a single
        // space.
        String host = ArchiveServiceConfig.isDevMode() ? NetAddressUtils.getLocalIpAddress() : " ";
        for (ArchiveConfigEntity config : scheduleConfigList) {
            ArchiveTaskTypeEnum taskTypeEnum;
            // CLEAR configs become DATACLEAN tasks and SYNC configs become ARCHIVESYNC tasks;
            // every other moving type, including null, becomes ARCHIVE.
            if (ArchiveConfigMovingTypeEnum.CLEAR == config.getMovingType()) {
                taskTypeEnum = ArchiveTaskTypeEnum.DATACLEAN;
            } else if (ArchiveConfigMovingTypeEnum.SYNC == config.getMovingType()) {
                taskTypeEnum = ArchiveTaskTypeEnum.ARCHIVESYNC;
            } else {
                taskTypeEnum = ArchiveTaskTypeEnum.ARCHIVE;
            }
            long id = ID.genLongId();
            Object[] obj = new Object[] {id, 0L, id, scheduleId, recordId, batchnum, config.getId(),
                    config.getEntitynumber(),
                    taskTypeEnum.getKey(), 0L, 0L,
                    ArchiveTaskNodeEnum.TASKSTART.getKey(),
                    ArchiveTaskStatusEnum.UNEXECUTED.getKey(), host, new Date()};
            paramsList.add(obj);
        }
        // submitChangeTask runs only after rows were actually written for this batch number.
        if (paramsList.size() > 0) {
            DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
            ArchiveService.get().submitChangeTask(batchnum);
        }
        return scheduleConfigList.size();
    }

    @Override
    public void insertTaskByCopy(ArchiveTaskEntity preTaskEntity) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_task(");

        sql.append(
                " fid,fparentid,frootid,fscheduleid,fschedulercdid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,fpendingcount,fprepk,findex,ftasknode,ftaskstatus,fhost,fcreatetime ");

        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
        sql.append(" ) ");

        ArchiveTaskEntity taskEntity = loadTask(preTaskEntity.getId());
        long id = ID.genLongId();
        Object[] params = new Object[] {id, 0L, id, taskEntity.getScheduleid(), taskEntity.getSchedulercdid(),
                taskEntity.getBatchnum(),
                taskEntity.getConfigid(), taskEntity.getEntitynumber(), taskEntity.getTasktype().getKey(),
                0L, 0L, taskEntity.getPrepk(), taskEntity.getIndex(),
                ArchiveTaskNodeEnum.TASKSTART.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
                taskEntity.getHost(),
                new Date()};

        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), params);
    }

    @Override
    public void insertNextIndexTaskByCopy(ArchiveTaskEntity preTaskEntity, long nextIndex) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_task(");

        sql.append(
                " fid,fparentid,frootid,fscheduleid,fschedulercdid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,fpendingcount,fprepk,findex,ftasknode,ftaskstatus,fhost,fcreatetime ");

        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
        sql.append(" ) ");

        ArchiveTaskEntity taskEntity = loadTask(preTaskEntity.getId());
        long id = ID.genLongId();
        Object[] params = new Object[] {id, 0L, id, taskEntity.getScheduleid(), taskEntity.getSchedulercdid(),
                taskEntity.getBatchnum(),
                taskEntity.getConfigid(), taskEntity.getEntitynumber(), taskEntity.getTasktype().getKey(),
                0L, 0L, 0L, nextIndex,
                ArchiveTaskNodeEnum.TASKSTART.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
                taskEntity.getHost(),
                new Date()};

        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), params);
    }

    @Override
    public int insertCascadeTask(long rootid, ArchiveTaskEntity parentTaskEntity, DBConfiguration configuration) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_task(");

        sql.append(
                " fid,fparentid,frootid,fscheduleid,fschedulercdid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,fpendingcount,fbarriercount,ftasknode,ftaskstatus,fhost,fcreatetime ");

        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
        sql.append(" ) ");

        List<Object[]> paramsList = new ArrayList<>(configuration.getChildCascadeConfigs().size());
        String host = ArchiveServiceConfig.isDevMode() ? NetAddressUtils.getLocalIpAddress() : " ";
        for (ArchiveCascadeConfigEntity config : configuration.getChildCascadeConfigs()) {
            // For UNARCHIVE parents, children are skipped when the main table with the config's
            // logic suffix does not exist on the source route. That test does not depend on the
            // child config, so either every child is inserted or none is, and the return value is
            // 0 in the latter case.
            if (parentTaskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
                if (!DB.exitsTableForManager(configuration.getFromRoute(),
                        configuration.getMainTable() + configuration.getConfigEntity().getLogicSuffix())) {
                    continue;
                }
            }

            Object[] obj = new Object[] {ID.genLongId(), parentTaskEntity.getId(), rootid,
                    parentTaskEntity.getScheduleid(), parentTaskEntity.getSchedulercdid(),
                    parentTaskEntity.getBatchnum(), parentTaskEntity.getConfigid(), config.getEntitynumber(),
                    parentTaskEntity.getTasktype().getKey(), 0L, 0L, 0L,
                    ArchiveTaskNodeEnum.TASKSTART.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(), host,
                    new Date()};
            paramsList.add(obj);
        }

        if (paramsList.size() > 0) {
            DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
        }
        return paramsList.size();
    }

    @Override
    public void insertReverseTask(long taskId, long recordId, String batchnum, long archiveEntityId,
            String entityNumber) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_task(");

        sql.append(
                " fid,fparentid,frootid,fschedulercdid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,fpendingcount,ftasknode,ftaskstatus,fhost,fcreatetime ");

        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
        sql.append(" ) ");

        String host = ArchiveServiceConfig.isDevMode() ? NetAddressUtils.getLocalIpAddress() : " ";
        Object[] obj = new Object[] {taskId, 0L, taskId, recordId, batchnum, archiveEntityId, entityNumber,
                ArchiveTaskTypeEnum.UNARCHIVE
                        .getKey(),
                0L, 0L, ArchiveTaskNodeEnum.TASKSTART.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(), host,
                new Date()};

        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), obj);
    }

    @Override
    public int insertBdDatasyncTask(long recordId, String batchnum, long configId, Set<String> baseSet) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_task(");

        sql.append(
                " fid,fparentid,fschedulercdid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,fpendingcount,ftasknode,ftaskstatus,fhost,fcreatetime ");

        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,? ");
        sql.append(" ) ");

        if (baseSet.size() > 0) {
            List<Object[]> paramsList = new ArrayList<>(baseSet.size());

            String host = ArchiveServiceConfig.isDevMode() ? NetAddressUtils.getLocalIpAddress() : " ";
            for (String entityNumber : baseSet) {
                Object[] obj = new Object[] {ID.genLongId(), 0L, recordId, batchnum, configId, entityNumber,
                        ArchiveTaskTypeEnum.DATASYNC
                                .getKey(),
                        0L, 0L, ArchiveTaskNodeEnum.TASKSTART.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
                        host, new Date()};
                paramsList.add(obj);
            }
            DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
        }
        return baseSet.size();
    }

    @Override
    public void incTotalCount(long taskId, long incCount) {
        // The addition is done inside the update statement rather than read and written back, so
        // concurrent calls on one task add up instead of overwriting each other.
        String sql = "update t_cbs_archi_task set ftotalcount= ftotalcount + ? where fid =? ";
        Object[] params = new Object[] {incCount, taskId};
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, params);

    }

    @Override
    public long getScheduleByEntitynumber(String entitynumber) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select A.fid ");
        sql.append(" from t_cbs_archi_schedule A , t_cbs_archi_scheduleentry B , t_cbs_archi_config C  ");
        sql.append(" where A.fid = B.fid and B.fconfigid = C.fid and C.fentitynumber = ?  ");

        return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] {entitynumber},
                rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }

                    return 0L;
                });
    }

    @Override
    public int updateBarriercount(long taskId, long barriercount) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set fbarriercount = ? ");
        sql.append(" where fid = ?");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {barriercount, taskId});
    }

    @Override
    public int decrBarriercount(long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set fbarriercount = fbarriercount - 1 ");
        sql.append(" where fid = ?");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {taskId});
    }

    @Override
    public int updatePrepk(long taskId, String prepk) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set fprepk = ? ");
        sql.append(" where fid = ?");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {prepk, taskId});
    }

    @Override
    public int updateIndex(long taskId, long index) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set findex = ? ");
        sql.append(" where fid = ?");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {index, taskId});
    }

    @Override
    public boolean checkTaskEnd(long taskId) {
        String condition = " fid = ? ";
        List<Object> paramList = new ArrayList<>(6);
        paramList.add(taskId);
        return checkLastEnd(condition, paramList);
    }

    @Override
    public int updateTaskRetryInfo(int retryTimes, long taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_archi_task ");
        sql.append(" set fretrytimes = ?, flastretrytime = ?");
        sql.append(" where fid = ?");
        return DB.update(DBRoute.base, sql.toString(), new Object[] {retryTimes, new Date(), taskId});
    }

    @Override
    public List<ArchiveTaskEntity> loadFailedTaskList() {
        String condition = " ftaskstatus = ? ";
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(ArchiveTaskStatusEnum.FAILED.getKey());
        return loadTaskList(condition, paramList);
    }
}
