/*
 * Manages archive schedules stored as "bos_cbs_archi_schema" records, each tied to a scheduler job
 * and plan. Creation makes a job and a plan through ScheduleApiInvokeUtils and links them with a
 * raw row in t_sch_schedule_entry. It then saves the schedule record with its rule entries through
 * reflective reader and writer calls that use the entity type resolved once in the static block.
 * Edits need the record to be disabled; rule edits also need the schedule's task to have ended and
 * the rules to pass checkRules. retry resets a task's split, sub and main task rows while holding
 * a distributed lock, and callers reach the single instance through get(), which fails unless
 * archiving is turned on for the account.
 */
package kd.bos.archive.api.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.archive.api.service.ArchiveScheduleApi;
import kd.bos.archive.api.util.EntityCoreInvokeUtils;
import kd.bos.archive.api.util.ScheduleApiInvokeUtils;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * Singleton; constants such as SCH_ARCHIVE_API_PREFIX come from the implemented interfaces.
 */
public class ArchiveScheduleApiImpl implements ArchiveScheduleApi, ArchiveApiConstant {
    /**
     * Shared ORM used to build new dynamic objects and to run the plain queries below.
     */
    private static final ORM orm = ORM.create();

    /**
     * Entity type of "bos_cbs_archi_schema", passed to every reflective reader and writer call in
     * this class.
     */
    public static final Object dataEntityType;

    static {
        try {
            // A failure here is wrapped and rethrown, so class initialization fails and no method
            // of the class can be used.
            dataEntityType = EntityCoreInvokeUtils.getDataEntityType.invoke(null, "bos_cbs_archi_schema");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The only instance, handed out by get() after the account check.
     */
    private static final ArchiveScheduleApiImpl INSTANCE = new ArchiveScheduleApiImpl();

    @Override
    public ArchiveSchedule add(String name,
                               ArchivePlan archivePlan,
                               List<ArchiveRule> archiveRuleEntities) {
        // Wraps the plain name in a LocaleString and delegates to the overload below.
        return add(new LocaleString(name), archivePlan, archiveRuleEntities);
    }

    @Override
    public ArchiveSchedule add(LocaleString name,
                               ArchivePlan archivePlan,
                               List<ArchiveRule> archiveRuleEntities) {
        // 创建排程计划
        long scheduleId = ID.genLongId();
        // The job number is the API prefix plus a timestamp of the form yyyyMMdd-HHmmssSSS. It is
        // also stored as the schedule's number.
        String jobNumber = SCH_ARCHIVE_API_PREFIX +
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").format(LocalDateTime.now());
        // The job is created first because the plan needs its id.
        String jobId = ScheduleApiInvokeUtils.createJob(scheduleId, jobNumber);
        String planId = ScheduleApiInvokeUtils.createPlan(archivePlan, jobId, jobNumber);
        // Links the new plan to the job through a raw row in the schedule entry table, with seq 0.
        DB.execute(DBRoute.basedata, "insert into t_sch_schedule_entry (fid, fentryid, fseq, fjobnumber) values (?, ?, ?, ?)",
                new Object[]{planId, ID.genLongId(), 0, jobId});
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject schemaEntity = orm.newDynamicObject("bos_cbs_archi_schema");
        schemaEntity.set("number", jobNumber);
        schemaEntity.set("name", name);
        schemaEntity.set("executor", userId);
        // Reads the plan's text description back from sch_schedule. Long descriptions are
        // shortened by getExecPlan.
        String execPlan = getExecPlan(planId);
        schemaEntity.set("execplan", execPlan);
        schemaEntity.set("scheduleplanid", planId);
        // The end time is stored as a Calendar, so archivePlan.getEndTime() must not be null or
        // setTime throws.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(archivePlan.getEndTime());
        schemaEntity.set("endtime", endCalendar);
        schemaEntity.set("movingtype", "0");
        schemaEntity.set("creator", userId);
        schemaEntity.set("modifier", userId);
        schemaEntity.set("createtime", new Date());
        // id and masterid both reuse scheduleId, the same value the job was created with.
        schemaEntity.set("masterid", scheduleId);
        schemaEntity.set("id", scheduleId);
        // New schedules start with status "C" and disabled. enable() must be called before they
        // take effect.
        schemaEntity.set("status", "C");
        schemaEntity.set("enable", "0");

        // 检查规则，并设置分录
        checkRules(0L, archiveRuleEntities);
        DynamicObjectCollection entryEntity = schemaEntity.getDynamicObjectCollection("entryentity");
        // Entry seq values run from 1 in list order, the same numbering updateArchiveRule uses.
        for (int i = 0; i < archiveRuleEntities.size(); i++) {
            DynamicObject entry = orm.newDynamicObject("bos_cbs_archi_schema.entryentity");
            entry.set("seq", i + 1);
            entry.set("config", archiveRuleEntities.get(i).getId());
            entryEntity.add(entry);
        }

        // 保存
        try {
            EntityCoreInvokeUtils.businessDataWriter_save.invoke(null, dataEntityType, new Object[]{schemaEntity});
            // Reloads the saved record so the returned object reflects what was persisted.
            return convert2Pojo(findDynamicObjectById(scheduleId));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public List<ArchiveSchedule> findAll() {
        QFilter movingTypeFilter = new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.ARCHIVE.getKey());
        // Only schedules whose moving type is ARCHIVE are returned.
        DynamicObjectCollection queryCol = orm.query("bos_cbs_archi_schema", movingTypeFilter.toArray());
        // A null query result is treated as an empty collection, which gives an empty list.
        queryCol = Optional.ofNullable(queryCol).orElseGet(DynamicObjectCollection::new);
        // The query yields only keys; the full records, entries included, are then loaded by those
        // keys.
        Object[] pkList = queryCol.stream().map(DataEntityBase::getPkValue).toArray();
        try {
            DynamicObject[] queryObjs = (DynamicObject[]) EntityCoreInvokeUtils.businessDataReader_load.invoke(null, pkList, dataEntityType, Boolean.TRUE);
            return Arrays.stream(queryObjs).map(this::convert2Pojo).collect(Collectors.toList());
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public ArchiveSchedule find(long id) {
        return convert2Pojo(findDynamicObjectById(id));
    }

    @Override
    public void delete(long id) {
        DynamicObject queryObj = findDynamicObjectById(id);
        String enable = queryObj.getString("enable");
        // Enabled schedules ("1") cannot be deleted.
        if (Objects.equals("1", enable)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Cannot delete data that is enabled.", "ArchiveScheduleImpl_0", "bos-archive"));
        }
        // checkScheduleEnd returning false means the schedule's task is still running, so deletion
        // is refused.
        if (!ArchiveManager.get().checkScheduleEnd(id)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Cannot delete the schedule as the schedule task is running.", "ArchiveScheduleImpl_1", "bos-archive"));
        }
        try {
            EntityCoreInvokeUtils.businessDataWriter_delete.invoke(null, dataEntityType, new Object[]{id});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void enable(long id) {
        DynamicObject queryObj = findDynamicObjectById(id);
        // Enabling needs a linked scheduler plan and at least one rule entry.
        if (StringUtils.isEmpty(queryObj.getString("scheduleplanid"))) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Failed to enable. Reason: No execution plan is configured.", "ArchiveScheduleImpl_2", "bos-archive"));
        }
        DynamicObjectCollection dynamicObjectCollection = queryObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Failed to enable. Reason: No archiving rules are configured.", "ArchiveScheduleImpl_12", "bos-archive"));
        }
        // Only the flag changes; the scheduler plan itself is not touched here.
        queryObj.set("enable", "1");
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void disable(long id) {
        DynamicObject queryObj = findDynamicObjectById(id);
        // Disabling has no preconditions and may be called on an already disabled record.
        queryObj.set("enable", "0");
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void update(long id, String name) {
        update(id, new LocaleString(name));
    }

    @Override
    public void update(long id, LocaleString name) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        queryObj.set("name", name);
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void update(long id, ArchivePlan archivePlan) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        // Changes only the in-memory record and the scheduler plan; the record is persisted by the
        // writer call below.
        updateExecPlan(queryObj, archivePlan);
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void update(long id, List<ArchiveRule> archiveRuleEntities) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        // Rule entries are rewritten directly by SQL inside updateArchiveRule, so no writer call
        // follows here.
        updateArchiveRule(id, archiveRuleEntities);
    }

    @Override
    public void update(long id, String name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleEntities) {
        update(id, new LocaleString(name), archivePlan, archiveRuleEntities);
    }

    @Override
    public void update(long id, LocaleString name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleEntities) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        queryObj.set("name", name);
        updateExecPlan(queryObj, archivePlan);
        // In this combined edit the rule rows are rewritten by SQL before the writer saves the
        // name and plan fields.
        updateArchiveRule(id, archiveRuleEntities);
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void retry(long taskId) {
        // 检查归档任务
        ArchiveTaskEntity archiveTaskEntity = ArchiveTaskRepository.get().loadTask(taskId);
        ArchiveTaskStatusEnum taskStatus = archiveTaskEntity.getTaskstatus();
        String entityNumber = archiveTaskEntity.getEntitynumber();
        // Only tasks that are executing or failed can be retried; any other status is rejected.
        if (!(taskStatus == ArchiveTaskStatusEnum.EXECUTING || taskStatus == ArchiveTaskStatusEnum.FAILED)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Tasks that fail or are in execution can be retried, and other status operations are invalid.", "ArchiveScheduleImpl_11", "bos-archive"));
        }
        // 加锁
        String lockKey = ArchiveService.getArchiveTaskLockKey(RequestContext.get().getAccountId(), entityNumber);
        DLock lock = DLock.create(lockKey);
        if (!lock.tryLock()) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("The operation is invalid during the normal execution of the task.", "ArchiveScheduleImpl_10", "bos-archive"));
        }
        try {
            // 分布式任务
            ArchiveSplitTaskRepository.get().setSplitTaskUnexecuted(taskId);
            List<ArchiveSplitTaskEntity> splitTaskEntityList = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskId);
            List<Long> idList = splitTaskEntityList.stream().map(ArchiveSplitTaskEntity::getId).collect(Collectors.toList());
            // The main task id is added so subtasks keyed directly by it are reset along with
            // those under each split task.
            idList.add(taskId);
            // 子任务
            ArchiveSubTaskRepository.get().setSubTaskUnexecuted(idList);
            // 主任务
            ArchiveTaskRepository.get().setTaskUnexecuted(taskId);
        } finally {
            // Released in finally so a failed reset never leaves the entity locked.
            lock.unlock();
        }
    }

    private void assertCanEdit(DynamicObject queryObj) {
        String enable = queryObj.getString("enable");
        // "1" marks an enabled schedule; any other value, null included, allows editing.
        if (Objects.equals(enable, "1")) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Cannot perform action on enabled item.", "ArchiveScheduleImpl_3", "bos-archive"));
        }
    }

    private void updateExecPlan(DynamicObject queryObj, ArchivePlan archivePlan) {
        long scheduleId = queryObj.getLong("id");
        String planId = queryObj.getString("scheduleplanid");
        // Looks up the plan the record points to. If no such plan exists, a new job and plan are
        // made as in add; otherwise the existing plan is updated in place.
        DynamicObject scheduleObj = ORM.create().queryOne("sch_schedule", new QFilter("id", "=", planId).toArray());
        if (Objects.isNull(scheduleObj)) {
            String jobNumber = SCH_ARCHIVE_API_PREFIX +
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").format(LocalDateTime.now());
            String jobId = ScheduleApiInvokeUtils.createJob(scheduleId, jobNumber);
            planId = ScheduleApiInvokeUtils.createPlan(archivePlan, jobId, jobNumber);
            DB.execute(DBRoute.basedata, "insert into t_sch_schedule_entry (fid, fentryid, fseq, fjobnumber) values (?, ?, ?, ?)",
                    new Object[]{planId, ID.genLongId(), 0, jobId});
        } else {
            ScheduleApiInvokeUtils.updatePlan(scheduleObj, archivePlan);
        }
        // Runs after either branch, so planId here is the new plan when one was just created.
        String execPlan = getExecPlan(planId);
        queryObj.set("scheduleplanid", planId);
        queryObj.set("execplan", execPlan);
        // Here the end time is set as the plan's value directly, while add wraps it in a Calendar
        // first.
        queryObj.set("endtime", archivePlan.getEndTime());
    }

    private String getExecPlan(String planId) {
        String execPlan = orm.queryOne("sch_schedule", "id,txtdesc", new QFilter("id", "=", planId).toArray()).getString("txtdesc");
        // Text longer than 153 characters becomes its first 150 plus "...". For example, 160
        // characters give 153 and exactly 153 are kept, so the result never exceeds 153.
        if (StringUtils.isNotEmpty(execPlan) && execPlan.length() > 153) {
            execPlan = execPlan.substring(0, 150) + "...";
        }
        return execPlan;
    }

    private void updateArchiveRule(long id, List<ArchiveRule> archiveRuleEntities) {
        // Refused while the schedule's task is still running, before any rule check or write.
        if (!ArchiveManager.get().checkScheduleEnd(id)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Cannot modify the archive rule as the schedule task is running.", "ArchiveScheduleImpl_4", "bos-archive"));
        }
        // Passes the schedule's own id so its current rules do not count as used by another
        // schedule.
        checkRules(id, archiveRuleEntities);
        // Every existing entry row is deleted and the full list inserted again, with seq 1..n and
        // new entry ids.
        String deleteSql = "delete from t_cbs_archi_scheduleentry where fid = ?";
        DB.execute(DBRoute.base, deleteSql, new Object[]{id});
        String insertSql = "insert into t_cbs_archi_scheduleentry(fid, fentryid, fseq, fconfigid) values (?, ?, ?, ?)";
        List<Object[]> paramList = new ArrayList<>(archiveRuleEntities.size());
        for (int i = 0; i < archiveRuleEntities.size(); i++) {
            paramList.add(new Object[]{id, ID.genLongId(), i + 1, archiveRuleEntities.get(i).getId()});
        }
        DB.executeBatch(DBRoute.base, insertSql, paramList);
    }

    private DynamicObject findDynamicObjectById(long id) {
        try {
            return (DynamicObject) EntityCoreInvokeUtils.businessDataReader_loadSingle.invoke(null, id, dataEntityType);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private ArchiveSchedule convert2Pojo(DynamicObject dynamicObj) {
        // Uses the value for the current locale and falls back to the "GLang" item when that is
        // empty.
        String localeValue = dynamicObj.getLocaleString("name").getLocaleValue();
        if (StringUtils.isEmpty(localeValue)) {
            localeValue = (String) dynamicObj.getLocaleString("name").getItem("GLang");
        }
        ArchiveSchedule entity = new ArchiveSchedule();
        entity.setId(dynamicObj.getLong("id"));
        entity.setNumber(dynamicObj.getString("number"));
        entity.setName(localeValue);
        entity.setExecPlan(dynamicObj.getString("execplan"));
        entity.setPlanId(dynamicObj.getString("scheduleplanid"));
        entity.setEndTime(dynamicObj.getDate("endtime"));
        entity.setMovingTypeEnum(ArchiveConfigMovingTypeEnum.from(dynamicObj.getString("movingtype")));
        // masterId is copied from id rather than read from the stored masterid; add sets both to
        // the same value.
        entity.setMasterId(entity.getId());
        entity.setStatus(dynamicObj.getString("status"));
        entity.setEnable(dynamicObj.getString("enable"));
        return entity;
    }

    private void checkRules(long id, List<ArchiveRule> archiveRuleEntities) {
        // A null or empty rule list is rejected.
        if (CollectionUtils.isEmpty(archiveRuleEntities)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("The archive rule is required.", "ArchiveScheduleImpl_5", "bos-archive"));
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        QFilter movingTypeFilter = new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.ARCHIVE.getKey());
        qFilters.add(movingTypeFilter);
        // A nonzero id excludes that schedule, so editing a schedule does not conflict with its
        // own rules.
        if (id != 0L) {
            qFilters.add(new QFilter("id", "!=", id));
        }
        DynamicObject[] load;
        try {
            // Loads only the rule-config field of the entry rows of the other archive schedules.
            load = (DynamicObject[]) EntityCoreInvokeUtils.businessDataServiceHelper_load.invoke(
                    null, "bos_cbs_archi_schema", "entryentity.config", qFilters.toArray(new QFilter[0]));

        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        // Collects the keys of every rule config already used by those schedules.
        Set<Object> loadEntryPkSet = new HashSet<>(load.length * 2);
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection entryLoad = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryLoad) {
                loadEntryPkSet.add(object.getDynamicObject("config").getPkValue());
            }
        }
        Set<String> refRuleSet = new HashSet<>(archiveRuleEntities.size());
        // Gathers the numbers of the requested rules that another schedule already uses.
        archiveRuleEntities.forEach(archiveRule -> {
            if (loadEntryPkSet.contains(archiveRule.getId())) {
                refRuleSet.add(archiveRule.getNumber());
            }
        });
        // Duplicates are checked before conflicts and reported first. For example, ids [5, 5, 7]
        // give 2 distinct ids against a size of 3, so the call fails.
        long distinctCount = archiveRuleEntities.stream().map(ArchiveRule::getId).distinct().count();
        if (distinctCount != archiveRuleEntities.size()) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("The same archive rule exists, please reconfigure.", "ArchiveScheduleImpl_6", "bos-archive"));
        }
        if (!refRuleSet.isEmpty()) {
            // All conflicting rule numbers are joined with commas into one message.
            String tips = String.join(",", refRuleSet);
            throw ExceptionUtil.wrap(
                ResManager.loadKDString("It has been called by another schedule, please reconfigure: {0}",
                    "ArchiveScheduleImpl_7", "bos-archive", tips)
            );
        }
    }

    /**
     * Private, so get() is the only way to obtain an instance.
     */
    private ArchiveScheduleApiImpl() {
    }

    public static ArchiveScheduleApiImpl get() {
        // Checked on every get() call, not just once, so turning archiving off blocks later calls.
        if (!AccountEnable.isAccountEnable()) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("Please turn on the data archiving configuration first.", "ArchiveScheduleImpl_8", "bos-archive"));
        }
        return INSTANCE;
    }

}
