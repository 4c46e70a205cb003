/*
 * Propagates an account's archive enable flag through a watched value.
 * fireReloadAccountArchiveEnable writes tenant#account#enable for the current request context.
 * Each listener registered via registerReloadArchiveAccountEnableListener receives that value
 * parsed into an AccountArchiveInfo.
 */
package kd.bos.archive.config;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;

public class AccountArchiveEnableChangedNotifier extends ZKWatchValueNotifier {

    private static final String ARCHIVE_ACCOUNT_ENABLE_WATCHER = "archive.account.enable.watcher";

    private static final String FIRE_RELOAD_ARCHIVE_ACCOUNT_ENABLE_LOCK_KEY = "/archive/fire_reload_archive_account_enable";

    public static void registerReloadArchiveAccountEnableListener(AccountArchiveEnableChangedListener l) {
        ConfigurationChangeListener listener = new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    AccountArchiveInfo ai = AccountArchiveEnableChangedListener.fromKey((String) newValue);
                    l.onAccountArchiveEnableChanged(ai);
                } catch (Throwable e) {
                    // Any throwable from parsing or the listener is rethrown wrapped, using the
                    // archive package's ExceptionUtil.
                    throw ExceptionUtil.wrap(e);
                }
            }
        };
        observeChange(ARCHIVE_ACCOUNT_ENABLE_WATCHER, listener);
    }

    public static void fireReloadAccountArchiveEnable(boolean enable) {
        // Unlike change-task keys, this value has no unique suffix, so firing the same flag twice
        // for one account produces an identical value.
        String value = AccountArchiveEnableChangedListener.currentKey(enable);
        log.info("fireReloadAccountArchiveEnable " + value);
        fireLimit(FIRE_RELOAD_ARCHIVE_ACCOUNT_ENABLE_LOCK_KEY, ARCHIVE_ACCOUNT_ENABLE_WATCHER, value);
    }

}
