/*
 * Runnable wrapper that runs one TaskContainer on a worker thread, naming the thread after the
 * entity number and logging begin and end lines. Anything thrown from start(), which can only come
 * from its own catch or finally steps, is logged and published as a task log message instead of
 * leaving run().
 */
package kd.bos.archive.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.mq.ArchiveLogPublish;

public class TaskContainerRunner implements Runnable, ArchiveLogable {

	private final TaskContainer taskContainer;
	
	private final ArchiveTaskEntity taskEntity;
	
    public TaskContainerRunner(TaskContainer taskContainer, ArchiveTaskEntity taskEntity) {
        this.taskContainer = taskContainer;
        this.taskEntity = taskEntity;
    }

    @Override
    public void run() {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        try {
        	// The name stays on the thread after run() returns, so a pooled thread keeps it until
        	// another task renames it.
        	Thread.currentThread().setName("ARCHIVE-TaskContainerRunner-"+taskEntity.getEntitynumber());
        	taskContainer.start();
        }
        catch(Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveTaskHandler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
            ArchiveUtil.logError(error, e);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "MOVINGHANDLER");
        }
    	// On a failed task TaskContainer has already logged its own end line, so two end lines
    	// appear for that task.
    	ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
    }

}
