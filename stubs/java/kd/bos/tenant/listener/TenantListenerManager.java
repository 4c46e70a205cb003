/*
 * Stand-in for the outside platform: tenant notices. Tenants and accounts come from the settings and don't
 * change while the JVM runs, so the one notice is the platform's start notice: a listener, when added, is told
 * (onTenantChanged) of the configured tenant with all its accounts, in the adding thread.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public final class TenantListenerManager {
    private TenantListenerManager() {
    }

    public static void addTenantListener(TenantListener listener) {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        if (!accounts.isEmpty()) {
            listener.onTenantChanged(new TenantListenerInfo(accounts.get(0).getTenantId(), accounts));
        }
    }
}
