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

    /**
     * Sets each line of the file as a system property where none of that name is set, as the host does
     * for the settings the code reads with System.getProperty.
     */
    public static void exportToSystemProperties() {
        for (String key : FILE.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, FILE.getProperty(key));
            }
        }
    }

    public static String get(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
