package kd.bos.archive.task.enums;

/**
 * State of a reader/writer task group: RUNNING until the writer succeeds or either side fails.
 */
public enum State {
	RUNNING,
	SUCCEEDED,
	/**
	 * Final: Communication.setState ignores any state given after this one, so a later SUCCEEDED
	 * cannot hide a failure.
	 */
	FAILED
}
