package kd.bos.archive.task.service.db.split.move.work;

import java.util.concurrent.Callable;

import kd.bos.archive.entity.ArchiveSubTaskEntity;

/**
 * This class run split task move work.
 *
 */
public class SplitMoveWorkRunner implements Callable {

    private IWork work;

    private ArchiveSubTaskEntity subTaskEntity;

    /**
     * The object contains some info about work and sub task.
     * @param work work
     * @param subTaskEntity sub task info
     */
    public SplitMoveWorkRunner(IWork work,ArchiveSubTaskEntity subTaskEntity) {
        this.work = work;
        this.subTaskEntity = subTaskEntity;
    }

    @Override
    public Object call() throws Exception {
        // Renames the pool thread after the entity so log lines identify which entity it is
        // working on.
        Thread.currentThread().setName("ARCHIVE-SplitMoveWorkRunner-"+subTaskEntity.getEntitynumber());
        // Exceptions from doWork propagate to the caller of call.
        return work.doWork();
    }
}
