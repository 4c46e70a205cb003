/*
 * Shared runner for the split move nodes: a subclass's archiveInit registers subtasks, and
 * doArchive picks the subtask type from the node and calls doMove. doMove loads the unexecuted
 * subtasks and runs each as a SplitMoveWork, either one by one or on an ArchiveThreadPool, giving
 * each its own SubTaskProgress tied to mp. A pause reported by any work makes it return true at
 * once. Otherwise it requires every subtask of that type to be closed, throwing if any remain, and
 * returns false.
 */
package kd.bos.archive.task.service.db.split.move;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.service.parallel.ArchiveThreadPool;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.db.split.move.work.SplitMoveWork;
import kd.bos.archive.task.service.db.split.move.work.SplitMoveWorkRunner;
import kd.bos.bundle.BosRes;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.Threads;

abstract class SplitMoveServiceAbst extends SplitTaskServiceAbst {

    /**
     * Read by subclasses for tables and routes in archiveInit, and handed to every SplitMoveWork.
     */
    protected DBConfiguration configuration;

    public SplitMoveServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum, DBConfiguration configuration)
    {
        super(splitTaskEntity, taskNodeEnum);
        this.configuration = configuration;
    }


    @Override
    public boolean doArchive() throws Exception
    {
        ArchiveSubTaskTypeEnum subTaskTypeEnum;
        // CROSSMOVE maps to CROSS and DATACLEAN to CLEAN; every other node, DATAMOVE included,
        // falls back to SAME.
        if(this.taskNodeEnum == ArchiveTaskNodeEnum.CROSSMOVE){
            subTaskTypeEnum = ArchiveSubTaskTypeEnum.CROSS;
        }else if(this.taskNodeEnum == ArchiveTaskNodeEnum.DATACLEAN){
            subTaskTypeEnum = ArchiveSubTaskTypeEnum.CLEAN;
        }else{
            subTaskTypeEnum = ArchiveSubTaskTypeEnum.SAME;
        }
        return doMove(subTaskTypeEnum);
    }

    /**
     * Returns false once all subtasks are closed, and true when a subtask paused, so that a later
     * run resumes this step.
     */
    protected boolean doMove(ArchiveSubTaskTypeEnum subTaskTypeEnum) throws Exception
    {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveServiceAbst doMove begin,entitynumber:{0}, taskId:{1}, tasknode:{2}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));

        if(ArchiveServiceConfig.isEnableParallel()){
            mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_0", "Migrate Data in Parallel"));
        }else{
            mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_1", "Serial Migration of Data"));
        }

        // Stored before any subtask is loaded, so the chosen mode description is saved even if
        // loading or running fails.
        mp.store();


        List<ArchiveSubTaskEntity> subTaskEntities = ArchiveSubTaskRepository.get().loadUnexecutedSubTaskList(splitTaskEntity.getId(),subTaskTypeEnum);

        if(subTaskEntities.isEmpty()){//无执行子任务，判断当前是不是都已执行完毕
            // An empty list with any unclosed subtask is an error; with none unclosed, both
            // branches below do nothing and the final count check passes.
            if(ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(),subTaskTypeEnum) > 0){
                throw new RuntimeException(BosRes.get("bos-archive","MoveServiceAbst_2","There are unfinished migration subtasks."));
            }
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveServiceAbst doMove end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), subTaskEntities.size(), taskNodeEnum.getKey()));
        }

        // Stays false unless a work reports a pause, and decides the early return of true below.
        boolean isPaused = false;

        if(!ArchiveServiceConfig.isEnableParallel())
        {
            for(ArchiveSubTaskEntity subTask : subTaskEntities){
                // Each subtask gets its own SubTaskProgress built from its progress sign and
                // linked to mp, tagged with this service's progress type.
                SubTaskProgress sp = SubTaskProgress.of(subTask.getId(),splitTaskEntity.getEntitynumber(), subTask.getProgresssign(), mp);
                sp.setProgressType(getProgressType());
                isPaused = new SplitMoveWork(splitTaskEntity, subTask, configuration,sp).doWork();
                // Serial mode stops at the first pause; later subtasks stay unexecuted for a later
                // load, and the paused one skips the store below.
                if(isPaused){
                   break;
                }
                // Clearing the exec SQL before store(false) keeps the finished subtask's saved
                // progress free of its last statement.
                sp.setExecSql(null);
                sp.store(false);
            }
        }
        else
        {
            try {
                // try-with-resources closes the pool on every exit, including the exception thrown
                // after a failure.
                try (ArchiveThreadPool threadPool = new ArchiveThreadPool()) {

                    threadPool.setTable(configuration.getMainTable());
                    threadPool.setName("ARCHIVE-SplitParallelThread-");
                    threadPool.start();

                    List<Future<Boolean>> futureList = new ArrayList<>(subTaskEntities.size());
                    for (ArchiveSubTaskEntity subTask : subTaskEntities) {

                        SubTaskProgress sp = SubTaskProgress.of(subTask.getId(),splitTaskEntity.getEntitynumber(), subTask.getProgresssign(), mp);
                        sp.setProgressType(getProgressType());
                        // Each future's Boolean result is read below as that subtask's pause flag.
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(new SplitMoveWork(splitTaskEntity, subTask, configuration,sp), subTask)));
                        futureList.add(future);
                    }

                    boolean isException = false;
                    String runtimeException = "";
                    // Futures are read in submission order: each is awaited until one fails, and
                    // after that the rest are cancelled with interruption. For futures A, B, C
                    // where B throws, A is awaited, B's error is recorded and C is cancelled. Once
                    // a pause is seen, later results are still awaited but ignored.
                    for (Future<Boolean> future : futureList) {
                        try {
                            if (isException) {
                                future.cancel(true);
                            }
                            else {
                                if(!isPaused){
                                    isPaused = future.get();
                                }else{
                                    future.get();
                                }
                            }
                        }
                        catch (Throwable e) {
                            // Catching Throwable also covers a failed work's ExecutionException
                            // and an interrupted wait; each is logged and published with its full
                            // stack trace.
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));//将出错的栈信息输出到printWriter中
                            String error=MessageFormat.format("ArchiveTaskHandler SplitMoveServiceAbst doMove future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}",
                                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), isException, sw.toString());
                            ArchiveUtil.logError(error, e);
                            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(),splitTaskEntity.getEntitynumber(),error,getProgressType());
                            // Only the first failure's stack trace becomes the message of the
                            // final exception; later ones are only logged.
                            if (!isException) {
                                runtimeException = sw.toString();
                                isException = true;
                            }
                        }
                    }

                    if (isException) {
                        // Shutdown plus polling every 200 ms waits until the pool reports
                        // terminated before the failure is thrown to the caller.
                        threadPool.shutdown();
                        while (!threadPool.isTerminated()) {
                            Thread.sleep(200);
                        }
                        throw new RuntimeException(runtimeException);
                    }

                }
            }finally {
                // Runs whether the parallel run succeeded or threw.
                ThreadLocals.release();
            }
        }
        // Returning here means a pause never reaches the unclosed check below.
        if (isPaused) {
            return true;
        }
        // Checked again after the run, because skipped subtasks are not errors here. This count
        // alone decides whether the node succeeded.
        long unclosed = ArchiveSubTaskRepository.get().countSubTaskUnclosed(splitTaskEntity.getId(),subTaskTypeEnum);
        if( unclosed > 0){
            throw new RuntimeException(BosRes.get("bos-archive","MoveServiceAbst_2","There are unfinished migration subtasks."));
        }
        // The node's display value fills the {0} placeholder of the completion message.
        mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3", "{0} Migration Completed", taskNodeEnum.getValue()));
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitMoveServiceAbst doMove end,entitynumber:{0}, taskId:{1}, tasknode:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));

        return false;
    }

}
