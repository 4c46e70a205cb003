/*
 * Stand-in for the outside platform: localized texts of the platform's resource groups; the default text the
 * code passes, formatted with the arguments (see ResManager).
 */
package kd.bos.bundle;

import kd.bos.dataentity.resource.ResManager;

public final class BosRes {
    private BosRes() {
    }

    public static String get(String group, String resourceId, String text, Object... args) {
        return ResManager.loadKDString(text, resourceId, group, args);
    }
}
