/*
 * Immutable value for one table's pause notice: the tenant, account and table it applies to, and
 * whether the table is now paused or resumed.
 */
package kd.bos.archive.taskpaused;

/**
 * A task-paused notice for one table, parsed from the key built by
 * {@link ArchiveTaskPausedListener#currentKey(String, boolean)}.
 */
public class ArchiveTaskPausedInfo {
	private final String tenantId;
	private final String accountId;
	private final String tableName;
	/**
	 * True for a pause notice; false when the notice resumes the table.
	 */
	private final boolean paused;
	private final String globalId;

	public ArchiveTaskPausedInfo(String tenantId, String accountId, String tableName, boolean paused, String globalId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.tableName = tableName;
		this.paused = paused;
		this.globalId = globalId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isPaused() {
		return paused;
	}
}
