/*
 * Stand-in for the outside platform: the host's settings. Reads stubs/resources/platform.properties from the
 * class path once; a system property of the same name overrides a value of the file. Every stand-in reads its
 * settings here.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PlatformSettings {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = PlatformSettings.class.getClassLoader().getResourceAsStream("platform.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("platform.properties can't be read", e);
        }
    }

    private PlatformSettings() {
    }

    public static String get(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
