package kd.bos.archive.util;

/**
 * Plugin class check that rejects every name: it returns false for any input.
 */
public class ArchivePluginValidate {

    public static boolean validatePluginClazz(String pluginClazz) {

        return false;
    }
}
