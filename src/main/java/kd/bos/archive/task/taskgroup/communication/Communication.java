package kd.bos.archive.task.taskgroup.communication;

import kd.bos.archive.task.enums.State;

/**
 * Outcome of one task group, shared by its reader thread, its writer thread and the thread that
 * waits for them.
 */
public class Communication {

	/**
	 * Every accessor locks this object, so isFinished sees state and throwable together. FAILED is
	 * sticky once set.
	 */
	private State state = State.RUNNING;
	private Throwable throwable;
	private long timestamp;

	public synchronized State getState() {
		return state;
	}

	/**
	 * A failure is final: a later state does not replace it.
	 */
	public synchronized void setState(State state) {
		if (this.state != State.FAILED) {
			this.state = state;
		}
	}

	public synchronized Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Recording the throwable after FAILED is what lets isFinished report the failed group as
	 * finished.
	 */
	public synchronized void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public synchronized void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * A failed group counts as finished only once its throwable is recorded, since the runner sets
	 * the state first and the waiting callers read the throwable.
	 */
	public synchronized boolean isFinished() {
		return state == State.SUCCEEDED || (state == State.FAILED && throwable != null);
	}
}
