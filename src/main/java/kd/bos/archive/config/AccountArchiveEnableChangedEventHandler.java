/*
 * Deprecated handler that sets the event account's cached enable flag and then updates the
 * enabled-account set to match.
 */
package kd.bos.archive.config;

import kd.bos.xdb.eventbus.EventHandler;

@Deprecated
public class AccountArchiveEnableChangedEventHandler implements EventHandler<AccountArchiveEnableChangedEvent> {

    @Override
    public void handle(AccountArchiveEnableChangedEvent event) {
        ArchiveParameters.onAccountArchiveEnableChanged(event.getAccountId(), event.isEnable());
    }

}
