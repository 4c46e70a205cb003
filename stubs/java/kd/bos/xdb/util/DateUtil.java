/*
 * Stand-in for the outside platform: date formats. A new SimpleDateFormat each call, since one isn't safe to
 * share between threads.
 */
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public final class DateUtil {
    private DateUtil() {
    }

    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
