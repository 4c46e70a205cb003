/*
 * Stand-in for the outside platform: this node of the cluster, from the settings: instance.id, cluster.name,
 * instance.appSplit (does the cluster split apps over nodes) and instance.appIds (the apps this node deploys,
 * comma-separated; none named means every app).
 */
package kd.bos.instance;

import java.util.Arrays;

import kd.bos.util.PlatformSettings;

public final class Instance {
    private Instance() {
    }

    public static String getInstanceId() {
        return PlatformSettings.get("instance.id", "archive-node-1").trim();
    }

    public static String getClusterName() {
        return PlatformSettings.get("cluster.name", "archive").trim();
    }

    public static boolean isAppSplit() {
        return Boolean.parseBoolean(PlatformSettings.get("instance.appSplit", "false").trim());
    }

    /** The apps this node deploys; empty when none are named. */
    public static String[] getAppIds() {
        return Arrays.stream(PlatformSettings.get("instance.appIds", "").split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }
}
