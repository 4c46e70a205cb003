/*
 * Stand-in for the outside platform: a text in several languages, by language key. "GLang" is the general
 * language, the fallback when the current language has no text.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleString {
    private static final String GENERAL_LANGUAGE = "GLang";

    private final Map<String, String> items = new HashMap<>();

    /** The text of both the current and the general language. */
    public LocaleString(String value) {
        items.put(GENERAL_LANGUAGE, value);
        items.put(currentLanguage(), value);
    }

    public String getLocaleValue() {
        return items.get(currentLanguage());
    }

    public Object getItem(String language) {
        return items.get(language);
    }

    private static String currentLanguage() {
        return Locale.getDefault().toString();
    }
}
