/*
 * Stand-in for the outside platform: decrypts setting values. The platform's cipher and keys aren't here, and
 * the settings of this stand-in hold plain values only, so every value is one that isn't encrypted and comes
 * back as is.
 */
package kd.bos.encrypt;

public final class Encrypters {
    private Encrypters() {
    }

    public static String decode(String value) {
        return value;
    }
}
