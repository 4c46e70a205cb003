/*
 * Contract for one archive step that may throw any checked exception.
 */
package kd.bos.archive.task.service;

public interface IArchiveTask {
    void archive() throws Exception;
}
