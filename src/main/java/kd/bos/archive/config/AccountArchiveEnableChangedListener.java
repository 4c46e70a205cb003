/*
 * Callback for account enable changes, plus the key codec the notifier uses. The key is
 * tenant#account#enable taken from the current request context, and fromKey splits it back.
 */
package kd.bos.archive.config;

import kd.bos.db.RequestContextInfo;

public interface AccountArchiveEnableChangedListener {

    void onAccountArchiveEnableChanged(AccountArchiveInfo ai);

    /**
     * for internal use only
     */
    static String currentKey(boolean enable) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + enable;
    }
    /**
     * for internal use only
     */
    static AccountArchiveInfo fromKey(String key) {
        String[] segs = key.split("#");
        // Any third segment other than 'true', in any letter case, parses as false.
        return new AccountArchiveInfo(segs[0], segs[1], Boolean.parseBoolean(segs[2]));
    }
}
