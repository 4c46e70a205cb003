/*
 * Immutable tenant, account and enable flag decoded from an enable-change key and passed to
 * AccountArchiveEnableChangedListener.
 */
package kd.bos.archive.config;

public class AccountArchiveInfo{

    private final String tenantId;

    private final String accountId;

    /**
     * The flag requested by the firing side, parsed from the key's third segment.
     */
    private final boolean enable;

    public AccountArchiveInfo(String tenantId, String accountId, boolean enable) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.enable = enable;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "tenantId = " + tenantId + ", accountId=" + accountId + ", enable=" + enable;
    }

}
