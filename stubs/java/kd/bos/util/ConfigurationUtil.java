/*
 * Stand-in for the outside platform: observed configuration. The value of a key is read from the settings
 * (PlatformSettings: system property, then platform.properties); each observer is called once, when it is
 * registered, with that value or the default when the key is absent or blank. The settings don't change while
 * the JVM runs, so there are no later calls.
 */
package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ConfigurationUtil {
    private ConfigurationUtil() {
    }

    public static void observeString(String key, String defaultValue, Consumer<String> observer) {
        observe(key, defaultValue, Function.identity(), observer);
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> observer) {
        observe(key, defaultValue, Boolean::parseBoolean, observer);
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> observer) {
        observe(key, defaultValue, Long::parseLong, observer);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> observer) {
        observe(key, defaultValue, Integer::parseInt, observer);
    }

    private static <T> void observe(String key, T defaultValue, Function<String, T> parser, Consumer<T> observer) {
        String text = PlatformSettings.get(key);
        T value = text == null || text.trim().isEmpty() ? defaultValue : parser.apply(text.trim());
        observer.accept(value);
    }
}
