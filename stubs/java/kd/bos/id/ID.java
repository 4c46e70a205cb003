/*
 * Stand-in for the outside platform: unique ids. A long id is the current time in milliseconds shifted left by
 * 20 bits plus a counter, so ids grow, never repeat within this JVM and don't meet the ids of an earlier run
 * (as long as fewer than a million ids a millisecond are taken on average).
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong LAST = new AtomicLong();

    private ID() {
    }

    public static long genLongId() {
        long now = System.currentTimeMillis() << 20;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * A unique text id: a new long id in base 36 (digits and upper-case letters), usable in SQL names.
     */
    public static String genStringId() {
        return longTo36Radix(genLongId());
    }

    /**
     * The value in base 36, digits and upper-case letters.
     */
    public static String longTo36Radix(long value) {
        return Long.toString(value, 36).toUpperCase();
    }
}
