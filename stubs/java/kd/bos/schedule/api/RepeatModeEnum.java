/* Stand-in for the outside platform (loaded by name): how often a scheduler plan repeats. */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE,
    BYMINUTES,
    BYHOURS,
    BYDAYS,
    BYWEEKS,
    BYMONTHS,
    BYYEARS
}
