/*
 * Stand-in for the outside platform: localized texts. There are no translations here, so the default text the
 * code passes is the text, formatted with the arguments: MessageFormat when it has {0}-style placeholders,
 * String.format when it has %s-style ones.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.regex.Pattern;

public final class ResManager {
    private static final Pattern MESSAGE_FORMAT_ARG = Pattern.compile("\\{\\d+[},]");

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String group, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (MESSAGE_FORMAT_ARG.matcher(text).find()) {
            return MessageFormat.format(text, args);
        }
        if (text.indexOf('%') >= 0) {
            try {
                return String.format(text, args);
            } catch (IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }
}
