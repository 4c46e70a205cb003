/*
 * Stand-in for the outside platform: the health of the platform's components. The components here (the cache
 * store among them) are in-process and can't be unreachable, so none is ever in exception.
 */
package kd.bos.ha.component;

public final class ComponentStatusManager {
    private ComponentStatusManager() {
    }

    public static boolean isException(String component) {
        return false;
    }
}
