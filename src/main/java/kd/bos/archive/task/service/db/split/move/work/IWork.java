package kd.bos.archive.task.service.db.split.move.work;

/**
 * This interface provides operations for work.
 *
 */
public interface IWork {

    /**
     * do work.
     * @return boolean execute result
     * @throws Exception exception
     */
    boolean doWork() throws Exception;
}
