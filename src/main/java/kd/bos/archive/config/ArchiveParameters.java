/*
 * Process-wide cache of ArchiveParameterValues keyed by cluster name plus account id, with an
 * entry created on first access. get() uses the account of the current request context.
 * onAccountArchiveEnableChanged takes an explicit account id, sets its flag and updates the
 * enabled set.
 */
package kd.bos.archive.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;

public final class ArchiveParameters {

    private static final Map<String, ArchiveParameterValues> accountArchiveParameterMap = new ConcurrentHashMap<>();

    private static String getAccountRegion(String accountId) {
        // For example, cluster 'c1' and account '42' give the key 'c1.42', so the same account id
        // in another cluster gets its own entry.
        return Instance.getClusterName() + '.' + accountId;
    }

    public static ArchiveParameterValues get() {
        return get(RequestContext.get().getAccountId());
    }

    private static ArchiveParameterValues get(String accountId) {
        return accountArchiveParameterMap.computeIfAbsent(getAccountRegion(accountId),
                k -> new ArchiveParameterValues());
    }

    public static ArchiveParameterValues setMap(Map<String, Object> param) {
        // Merges into the existing entry rather than replacing it, so keys absent from param keep
        // their earlier values.
        ArchiveParameterValues ret = get();
        ret.putAll(param);
        return ret;
    }

    public static void onAccountArchiveEnableChanged(String accountId, boolean enable) {
        ArchiveParameterValues pm = get(accountId);
        pm.setEnable(enable);
        pm.flushToMovingService(accountId);
    }
}
