/*
 * Stand-in for the outside platform: marks a deliberately ignored exception; does nothing.
 */
package kd.bos.util;

public final class DisCardUtil {
    private DisCardUtil() {
    }

    public static void discard() {
        // nothing to do: the caller chose to ignore what it caught
    }
}
