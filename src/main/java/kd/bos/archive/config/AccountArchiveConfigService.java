/*
 * Singleton that, on start, sets up the archive database manager and then loads archive
 * configuration on a background daemon thread. It handles each account returned by Accounts in
 * turn. For each one the thread installs that account's request context and loads archive and
 * index configs. It fills ArchiveParameters from the database when nothing is cached, then adds or
 * removes the account in AccountEnable's set. The callback given to start runs after the loop,
 * whether or not it failed.
 */
package kd.bos.archive.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.util.Accounts;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadLifeCycleManager;

public class AccountArchiveConfigService implements ArchiveLogable {
    private static final AccountArchiveConfigService INSTANCE = new AccountArchiveConfigService();
    /**
     * Set by start and read only by the loader thread's finally block, so start needs a non-null
     * callback.
     */
    private AccountArchiveConfigInitCallback initCallback;

    public static AccountArchiveConfigService get() {
        return INSTANCE;
    }

    private AccountArchiveConfigService() {

    }

    public void start(AccountArchiveConfigInitCallback initCallback) {
        this.initCallback = initCallback;
        DBArchiveManager.get().setup();
        // start returns without waiting; completion is reported only through the callback.
        loadAccountArchiveConfig();
    }

    public void stop() {

    }

    private void loadAccountArchiveConfig() {

        Thread loadThread = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
            try {
                for (RequestContext rc : Accounts.getAccountRequestContext()) {
                    // Installing this account's context on the loader thread makes
                    // ArchiveParameters.get() below resolve to this account's entry.
                    RequestContext.copyAndSet(rc);
                    String accountId = rc.getAccountId();
                    try {
                        DBArchiveRuntime.get().loadArchiveConfigs(false);
                        DBArchiveRuntime.get().loadArchiveIndexConfigs(false);
                        ArchiveParameterValues pmap = ArchiveParameters.get();
                        // The database is queried only when nothing is cached for this account
                        // yet; an existing non-empty entry is kept and just logged.
                        if (pmap == null || pmap.isEmpty()) {
                            Map<String, Object> map = queryParameterFromDB();
                            pmap = ArchiveParameters.setMap(map);
                            if (log.isInfoEnabled()) {
                                StringBuilder msg = new StringBuilder("loadAccountArchiveConfig@queryFromDB@")
                                        .append(Instance.getInstanceId()).append("->map").append("----\r\n")
                                        .append(map.toString()).append("\r\n");
                                log.info(msg.toString());
                            }
                        }else{
                            if (log.isInfoEnabled()) {
                                StringBuilder msg = new StringBuilder("loadAccountArchiveConfig@queryFromDB@")
                                        .append(Instance.getInstanceId()).append("->pmap").append("----\r\n")
                                        .append(pmap.getAll().toString()).append("\r\n");
                                log.info(msg.toString());
                            }
                        }

                        // A missing 'enable' entry counts as false. For example, an account with
                        // no parameter row gets an empty map from queryParameterFromDB, so it is
                        // removed from the enabled set.
                        boolean archiveEnable = pmap.isEnable();
                        if (archiveEnable) {
                            AccountEnable.getEnableAccountIds().add(accountId);
                        } else {
                            AccountEnable.getEnableAccountIds().remove(accountId);
                        }
                    } catch (Exception e) {
                        log.warn("loadAccountArchiveConfig failed: accountId=" + accountId + ", tenantId="
                                + rc.getTenantId(), e);
                    }
                }
            } finally {
                // Being in finally, the callback still runs if fetching the account list itself
                // throws.
                initCallback.onArchiveConfigInited();
            }
        }));
        // As a daemon, the loader does not keep the JVM alive at shutdown.
        loadThread.setDaemon(true);
        loadThread.setName("archive-account-archive-config-loader");
        loadThread.start();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> queryParameterFromDB() {
        // Stays an empty map when no row matches or FDATA is blank.
        Map<String, Object> ret = new HashMap<>(2);

        String data = DB.query(DBRoute.basedata, "SELECT FDATA FROM T_CBS_ARCHI_PARAM WHERE FTYPE = ?",
                new Object[]{"archive"}, rs -> {
                    // Only the first row's FDATA is read if several rows have type 'archive'.
                    if (rs.next()) {
                        return rs.getString("FDATA");
                    }
                    return null;
                });
        if (StringUtils.isNotBlank(data)) {
            ret = SerializationUtils.fromJsonString(data, Map.class);
        }
        return ret;
    }
}
