/*
 * Stand-in for the outside platform: deployment checks on app ids.
 */
package kd.bos.util;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * True when this node deploys only the given apps, that is when app ids are named at all.
     */
    public static boolean isDeployAloneApps(String[] appIds) {
        return appIds != null && appIds.length > 0;
    }
}
