/*
 * Stand-in for the outside platform (loaded by name): keeps scheduler jobs (sch_job) and plans (sch_schedule) as
 * records of their entities. A plan's description (txtdesc) tells when it runs. Dispatching the jobs to the task
 * classes they name is the host's part and is not rebuilt.
 */
package kd.bos.schedule.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;

public class JobDispatcherProxy {
    private static final String JOB = "sch_job";
    private static final String PLAN = "sch_schedule";

    public String createJob(JobInfo jobInfo) {
        DynamicObject job = ORM.create().newDynamicObject(JOB);
        job.set("id", ID.genStringId());
        job.set("number", jobInfo.getNumber());
        job.set("name", jobInfo.getName());
        job.set("jobtype", jobInfo.getJobType() == null ? null : jobInfo.getJobType().name());
        job.set("taskclassname", jobInfo.getTaskClassname());
        job.set("taskdefineid", jobInfo.getTaskDefineId());
        try {
            job.set("params", new ObjectMapper().writeValueAsString(jobInfo.getParams()));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("The job's parameters can't be written", e);
        }
        BusinessDataWriter.save(job.getDataEntityType(), new Object[]{job});
        return (String) job.getPkValue();
    }

    public String createPlan(PlanInfo planInfo) {
        DynamicObject plan = ORM.create().newDynamicObject(PLAN);
        plan.set("id", ID.genStringId());
        write(plan, planInfo);
        return (String) plan.getPkValue();
    }

    /** Changes the stored plan of the plan's id. */
    public void updatePlan(PlanInfo planInfo) {
        write(BusinessDataReader.loadSingle(planInfo.getId(), EntityMetadataCache.getDataEntityType(PLAN)), planInfo);
    }

    private static void write(DynamicObject plan, PlanInfo planInfo) {
        plan.set("number", planInfo.getNumber());
        plan.set("name", planInfo.getName());
        plan.set("job", planInfo.getJobId());
        plan.set("starttime", planInfo.getStartTime());
        plan.set("endtime", planInfo.getEndTime());
        plan.set("repeatmode", planInfo.getRepeatMode() == null ? null : planInfo.getRepeatMode().name());
        plan.set("period", planInfo.getPeriod());
        plan.set("txthost", planInfo.getHost());
        plan.set("txtdesc", describe(planInfo));
        BusinessDataWriter.save(plan.getDataEntityType(), new Object[]{plan});
    }

    /** For example "Every 2 BYDAYS from 2026-01-01 00:00 to 2026-12-31 00:00". */
    private static String describe(PlanInfo planInfo) {
        String from = format(planInfo.getStartTime());
        String to = format(planInfo.getEndTime());
        RepeatModeEnum mode = planInfo.getRepeatMode();
        if (mode == null || mode == RepeatModeEnum.NONE) {
            return "Once at " + from;
        }
        return "Every " + planInfo.getPeriod() + " " + mode.name() + " from " + from + " to " + to;
    }

    private static String format(Calendar time) {
        return time == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time.getTime());
    }
}
