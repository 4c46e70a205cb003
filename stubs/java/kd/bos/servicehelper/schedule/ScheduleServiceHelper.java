/*
 * Stand-in for the outside platform (loaded by name): creates scheduler jobs and plans, stored as records of sch_job
 * and sch_schedule (kd.bos.schedule.server.JobDispatcherProxy). Running the task class a job names is the host's
 * part and is not rebuilt.
 */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** The id of the new job. */
    public static String createJob(JobInfo jobInfo) {
        return new JobDispatcherProxy().createJob(jobInfo);
    }

    /** The id of the new plan. */
    public static String createPlan(PlanInfo planInfo) {
        return new JobDispatcherProxy().createPlan(planInfo);
    }
}
