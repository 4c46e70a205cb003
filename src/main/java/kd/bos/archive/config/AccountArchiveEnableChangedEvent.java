/*
 * Deprecated event-bus message carrying an account id and its new archive enable flag.
 * AccountArchiveEnableChangedEventHandler applies it to the cached parameters.
 */
package kd.bos.archive.config;

import kd.bos.xdb.eventbus.Event;

@Deprecated
public class AccountArchiveEnableChangedEvent extends Event {
    private static final long serialVersionUID = -6710244651338159953L;
    private final String accountId;
    private final boolean enable;

    public AccountArchiveEnableChangedEvent(String accountId, boolean enable) {
        this.accountId = accountId;
        this.enable = enable;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isIgnoreConsumeByMySelf() {
        return false;
    }
}
