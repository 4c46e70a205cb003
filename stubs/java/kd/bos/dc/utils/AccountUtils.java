/*
 * Stand-in for the outside platform: the accounts of this environment, from the settings: the tenant
 * tenant.id and its accounts account.id (one id, or several comma-separated).
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.util.PlatformSettings;

public final class AccountUtils {
    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        String tenantId = PlatformSettings.get("tenant.id");
        String accountIds = PlatformSettings.get("account.id");
        if (tenantId == null || tenantId.trim().isEmpty() || accountIds == null) {
            throw new IllegalStateException("Settings tenant.id and account.id name the tenant and its accounts");
        }
        List<Account> accounts = new ArrayList<>();
        for (String accountId : accountIds.split(",")) {
            if (!accountId.trim().isEmpty()) {
                accounts.add(new Account(tenantId.trim(), accountId.trim()));
            }
        }
        return accounts;
    }
}
