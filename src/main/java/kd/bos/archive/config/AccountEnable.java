/*
 * Answers whether archiving is on globally and for the current account. The per-account set is
 * filled by the config loader and by parameter updates in this package.
 */
package kd.bos.archive.config;

import java.util.Set;

import kd.bos.archive.ArchiveConstant;
import kd.bos.context.RequestContext;
import kd.bos.xdb.util.ConcurrentHashSet;

public class AccountEnable {
    /**
     * Read once at class load from a system property, defaulting to false; later changes to the
     * property are not seen.
     */
    private static final boolean enable = Boolean.parseBoolean(System.getProperty(ArchiveConstant.ARCHIVE_ENABLE, "false"));

    private static Set<String> enableAccountIds = new ConcurrentHashSet<>();

    static Set<String> getEnableAccountIds() {
        return enableAccountIds;
    }

    public static boolean isEnable() {
        return enable;
    }

    public static boolean isAccountEnable() {
        // Needs both the global switch and set membership; an account in the set still reports
        // false when the property is false.
        return enable && enableAccountIds.contains(RequestContext.get().getAccountId());
    }

}
