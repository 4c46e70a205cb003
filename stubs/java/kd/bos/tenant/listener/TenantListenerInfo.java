/*
 * Stand-in for the outside platform: a tenant and the accounts a tenant notice is about. The tenant number is
 * the tenant's id here (setting tenant.id), the only name the settings give a tenant.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

public class TenantListenerInfo {
    private final String tenantnumber;
    private final List<Account> accountList;

    public TenantListenerInfo(String tenantnumber, List<Account> accountList) {
        this.tenantnumber = tenantnumber;
        this.accountList = accountList;
    }

    public String getTenantnumber() {
        return tenantnumber;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}
