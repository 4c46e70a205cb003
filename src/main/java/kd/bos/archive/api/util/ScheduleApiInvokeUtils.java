/*
 * Drives the platform scheduler through reflection, so that archive schedules can create and
 * update jobs and plans. Static blocks resolve the scheduler classes and their setters once, when
 * the class is loaded. Later blocks depend on types loaded by earlier ones. createJob builds a
 * BIZ-type job that carries the archive schema id. createPlan builds a plan linked to the returned
 * job id. updatePlan rebuilds a plan from a stored schedule record and sends it to the job
 * dispatcher. Enum constants are matched by name, because the scheduler enum types are only known
 * at runtime.
 */
package kd.bos.archive.api.util;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.ArchiveRepeatModeEnum;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 定时任务API-工具类
 * kd.bos.archive.api.util.ScheduleApiInvokeUtils
 *
 */
public class ScheduleApiInvokeUtils implements ArchiveApiConstant {

    public static Class<?> JobType;

    /**
     * Holds the enum's static values() method, invoked with a null target.
     */
    public static Method JobType_values;

    static {
        try {
            JobType = Class.forName("kd.bos.schedule.api.JobType");
            JobType_values = JobType.getMethod("values");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> JobInfo;

    public static Method JobInfo_setJobType;
    public static Method JobInfo_setTaskClassname;
    public static Method JobInfo_setTaskDefineId;
    public static Method JobInfo_setName;
    public static Method JobInfo_setNumber;
    public static Method JobInfo_setParams;

    static {
        try {
            JobInfo = Class.forName("kd.bos.schedule.api.JobInfo");
            // The parameter type is the JobType class from the block above. That block must run
            // first, and Java runs static blocks in textual order.
            JobInfo_setJobType = JobInfo.getMethod("setJobType", JobType);
            JobInfo_setTaskClassname = JobInfo.getMethod("setTaskClassname", String.class);
            JobInfo_setTaskDefineId = JobInfo.getMethod("setTaskDefineId", String.class);
            JobInfo_setName = JobInfo.getMethod("setName", String.class);
            JobInfo_setNumber = JobInfo.getMethod("setNumber", String.class);
            JobInfo_setParams = JobInfo.getMethod("setParams", Map.class);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> RepeatModeEnum;

    public static Method RepeatModeEnum_values;

    static {
        try {
            RepeatModeEnum = Class.forName("kd.bos.schedule.api.RepeatModeEnum");
            RepeatModeEnum_values = RepeatModeEnum.getMethod("values");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The PlanInfo setters below are found by exact parameter types. Calendar is used for times,
     * and the runtime RepeatModeEnum class is used for the repeat mode.
     */
    public static Class<?> PlanInfo;

    public static Method PlanInfo_setId;
    public static Method PlanInfo_setName;
    public static Method PlanInfo_setStartTime;
    public static Method PlanInfo_setEndTime;
    public static Method PlanInfo_setRepeatMode;
    public static Method PlanInfo_setPeriod;
    public static Method PlanInfo_setJobId;
    public static Method PlanInfo_setHost;
    public static Method PlanInfo_setNumber;

    static {
        try {
            PlanInfo = Class.forName("kd.bos.schedule.api.PlanInfo");
            PlanInfo_setId = PlanInfo.getMethod("setId", String.class);
            PlanInfo_setName = PlanInfo.getMethod("setName", String.class);
            PlanInfo_setStartTime = PlanInfo.getMethod("setStartTime", Calendar.class);
            PlanInfo_setEndTime = PlanInfo.getMethod("setEndTime", Calendar.class);
            PlanInfo_setRepeatMode = PlanInfo.getMethod("setRepeatMode", RepeatModeEnum);
            // Declared as the primitive int. Reflection unboxes the Integer passed in by callers.
            PlanInfo_setPeriod = PlanInfo.getMethod("setPeriod", int.class);
            PlanInfo_setJobId = PlanInfo.getMethod("setJobId", String.class);
            PlanInfo_setNumber = PlanInfo.getMethod("setNumber", String.class);
            PlanInfo_setHost = PlanInfo.getMethod("setHost", String.class);

        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> ScheduleServiceHelper;

    public static Method ScheduleServiceHelper_createJob;
    public static Method ScheduleServiceHelper_createPlan;

    static {
        try {
            ScheduleServiceHelper = Class.forName("kd.bos.servicehelper.schedule.ScheduleServiceHelper");
            // Both helpers are static methods that take the runtime JobInfo or PlanInfo type. Each
            // returns the created id as a String.
            ScheduleServiceHelper_createJob = ScheduleServiceHelper.getMethod("createJob", JobInfo);
            ScheduleServiceHelper_createPlan = ScheduleServiceHelper.getMethod("createPlan", PlanInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> JobDispatcherProxy;

    public static Method JobDispatcherProxy_updatePlan;

    static {
        try {
            JobDispatcherProxy = Class.forName("kd.bos.schedule.server.JobDispatcherProxy");
            // updatePlan is looked up as an instance method, so callers need a dispatcher object.
            JobDispatcherProxy_updatePlan = JobDispatcherProxy.getMethod("updatePlan", PlanInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    //*******************************************************************************************************
    //* 以上是定时任务API反射需要的包
    //*******************************************************************************************************
    public static Enum getBizJobTypeEnum() {
        try {
            // Loops over every JobType constant and returns the first whose name is exactly "BIZ".
            Enum[] enumValues = (Enum[]) JobType_values.invoke(null);
            for (Enum enumValue : enumValues) {
                if ("BIZ".equals(enumValue.name())) {
                    return enumValue;
                }
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        // Reached only when no constant is named "BIZ". In that case createJob passes null as the
        // job type.
        return null;
    }

    public static String createJob(long scheduleId, String jobNumber) {
        try {
            // Needs a public no-argument constructor on JobInfo.
            Object jobInfo = JobInfo.newInstance();
            JobInfo_setJobType.invoke(jobInfo, getBizJobTypeEnum());
            JobInfo_setTaskClassname.invoke(jobInfo, SCH_TASK_CLASS_NAME);
            JobInfo_setTaskDefineId.invoke(jobInfo, SCH_TASK_DEFINE_ID);
            JobInfo_setName.invoke(jobInfo, ResManager.loadKDString("Archive scheduling background to automatically create jobs", "ScheduleApiInvokeUtils_0", "bos-archive"));
            JobInfo_setNumber.invoke(jobInfo, jobNumber);
            Map<String, Object> params = new HashMap<>();
            // The archive schema id is stored under the key "ArchiveSchemaId" as a boxed Long.
            params.put("ArchiveSchemaId", scheduleId);
            JobInfo_setParams.invoke(jobInfo, params);
            // The id returned here is the jobId that createPlan expects.
            return (String) ScheduleServiceHelper_createJob.invoke(null, jobInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Enum getRepeatModeEnum(String RepeatModeEnumKey) {
        try {
            Enum[] enumValues = (Enum[]) RepeatModeEnum_values.invoke(null);
            for (Enum enumValue : enumValues) {
                // The match ignores case. A null key causes an exception inside the try, which is
                // rethrown in wrapped form.
                if (RepeatModeEnumKey.equalsIgnoreCase(enumValue.name())) {
                    return enumValue;
                }
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        // Returned when no constant matches. The plan then gets a null repeat mode.
        return null;
    }

    /**
     * Builds a plan without setting an id or a host. Start and end times are copied into Calendar
     * objects in the default time zone.
     */
    public static String createPlan(ArchivePlan archivePlan, String jobId, String jobNumber) {
        try {
            Object planInfo = PlanInfo.newInstance();
            PlanInfo_setName.invoke(planInfo, ResManager.loadKDString("Archive Schedule Create Schedule", "ScheduleApiInvokeUtils_1", "bos-archive"));
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(archivePlan.getStartTime());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(archivePlan.getEndTime());
            PlanInfo_setStartTime.invoke(planInfo, startCalendar);
            PlanInfo_setEndTime.invoke(planInfo, endCalendar);
            // Maps the archive enum onto the scheduler enum by constant name. Both enums must
            // therefore use the same names.
            PlanInfo_setRepeatMode.invoke(planInfo, getRepeatModeEnum(archivePlan.getRepeatModeEnum().name()));
            PlanInfo_setPeriod.invoke(planInfo, archivePlan.getPeriod());
            PlanInfo_setJobId.invoke(planInfo, jobId);
            // The plan number comes from the job number. For example, "ARCH001" gives
            // "ARCH001_SKDP_S".
            PlanInfo_setNumber.invoke(planInfo, jobNumber + "_SKDP_S");
            return (String) ScheduleServiceHelper_createPlan.invoke(null, planInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * 转换调度重复模式
     *
     * @param repeatMode 重复模式缩写
     */
    private static ArchiveRepeatModeEnum getRepeatMode(String repeatMode) {
        // Maps one- or two-letter codes to archive repeat modes, ignoring case. "mi" means minutes
        // and "m" means months, so "MI" gives ByMinutes.
        ArchiveRepeatModeEnum repeatModeEnum;
        if ("n".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.NONE;
        } else if ("mi".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByMinutes;
        } else if ("h".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByHours;
        } else if ("d".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByDays;
        } else if ("w".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByWeeks;
        } else if ("m".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByMonths;
        } else if ("y".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByYears;
        } else {
            // Any other code, null included, is rethrown as a wrapped error that names the unknown
            // value.
            throw kd.bos.xdb.exception.ExceptionUtil.wrap(ResManager.loadKDString("RepeatModeEnum不存在该枚举值：%s", "ArchiveScheduleUtils_1", "bos-archive", repeatMode));
        }
        return repeatModeEnum;
    }

    /**
     * Builds the plan from the stored schedule record: its id, its number used as both name and
     * number, its linked job and its host. Times, repeat mode and period come from archivePlan.
     */
    public static void updatePlan(DynamicObject scheduleObj, ArchivePlan archivePlan) {
        try {
            Object planInfo = PlanInfo.newInstance();
            PlanInfo_setId.invoke(planInfo, scheduleObj.getString("id"));//主键
            PlanInfo_setName.invoke(planInfo, scheduleObj.getString("number"));
            PlanInfo_setNumber.invoke(planInfo, scheduleObj.getString("number"));
            DynamicObject job = scheduleObj.getDynamicObject("job");
            // A schedule with no linked job gets an empty job id rather than null.
            String jobId = Objects.isNull(job) ? "" : job.getString("id");
            PlanInfo_setJobId.invoke(planInfo, jobId);
            PlanInfo_setHost.invoke(planInfo, scheduleObj.getString("txthost"));
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(archivePlan.getStartTime());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(archivePlan.getEndTime());
            PlanInfo_setStartTime.invoke(planInfo, startCalendar);
            PlanInfo_setEndTime.invoke(planInfo, endCalendar);
            // This call matches by toString(), while createPlan matches by name().
            PlanInfo_setRepeatMode.invoke(planInfo, getRepeatModeEnum(archivePlan.getRepeatModeEnum().toString()));
            PlanInfo_setPeriod.invoke(planInfo, archivePlan.getPeriod());
            // A new dispatcher is created for each update through its public no-argument
            // constructor.
            Object jobDispatcherProxy = JobDispatcherProxy.newInstance();
            JobDispatcherProxy_updatePlan.invoke(jobDispatcherProxy, planInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
