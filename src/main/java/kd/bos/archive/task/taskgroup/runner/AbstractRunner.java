/*
 * Base for runnable wrappers that report a task's outcome through a shared Communication object.
 * Subclasses call markSuccess or markFailed, which write the state into it, and on failure also
 * the throwable and the current time. setRunnerCommunication must be called before any mark
 * method, because mark uses the field directly.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.communication.Communication;

public abstract class AbstractRunner {
    private long taskId;
    private Communication runnerCommunication;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public Communication getRunnerCommunication () {
        return runnerCommunication;
    }

    public void setRunnerCommunication(Communication runnerCommunication) {
        this.runnerCommunication = runnerCommunication;
    }

    public void mark(State state) {
        this.runnerCommunication.setState(state);
    }

    public void markSuccess() {
        mark(State.SUCCEEDED);
    }

    public void markFailed(final Throwable throwable) {
        mark(State.FAILED);
        runnerCommunication.setThrowable(throwable);
        runnerCommunication.setTimestamp(System.currentTimeMillis());
    }

    protected abstract void shutDown();

}
