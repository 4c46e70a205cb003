/*
 * Base type for archive plugins; the schedule callback does nothing unless overridden.
 */
package kd.bos.archive.framework.plugin;

/**
 * 归档服务插件
 */
public interface ArchivePlugin {


    default void callScheduleInfo(String entityName, long taskId, long scheduleId, String archiveRoute) {
    }
}
