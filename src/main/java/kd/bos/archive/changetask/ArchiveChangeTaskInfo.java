/*
 * Immutable holder of the tenant and account ids parsed back from a change-task key, which is
 * passed to each change-task listener when a task arrives.
 */
package kd.bos.archive.changetask;

public class ArchiveChangeTaskInfo{

    private final String tenantId;

    private final String accountId;


    public ArchiveChangeTaskInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return "tenantId=" + tenantId + ", accountId=" + accountId;
    }

}
