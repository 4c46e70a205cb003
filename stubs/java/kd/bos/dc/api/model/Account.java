/*
 * Stand-in for the outside platform: an account (data centre) of a tenant, as the management centre lists it.
 */
package kd.bos.dc.api.model;

public class Account {
    private final String tenantId;
    private final String accountId;

    public Account(String tenantId, String accountId) {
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
        return tenantId + "#" + accountId;
    }
}
