/* Stand-in for the outside platform (loaded by name): the kind of a scheduler job; business jobs are BIZ. */
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
