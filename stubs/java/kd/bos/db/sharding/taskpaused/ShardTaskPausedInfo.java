/* Stand-in for the outside platform: a notice that archiving of a table is paused or resumed, in an account. */
package kd.bos.db.sharding.taskpaused;

public class ShardTaskPausedInfo {
    private final String tenantId;
    private final String accountId;
    private final String tableName;
    private final boolean paused;

    public ShardTaskPausedInfo(String tenantId, String accountId, String tableName, boolean paused) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
        this.paused = paused;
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
