/*
 * The two possible outcomes of an archive operation: success or failure.
 */
package kd.bos.archive.task.resultnotify;

/**
 * 归档操作结果枚举
 */
public enum ArchiveResultEnum {
    SUCCESS,
    FAILED;
}
