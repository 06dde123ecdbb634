/*
 * String helpers: null-tolerant comparison, concatenation, and random text drawn from one shared
 * SecureRandom.
 */
package top.obnora.core.util;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Objects;

public class StringUtil {

    public enum Encoder {
        HEX
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String join(String... parts) {
        return String.join("", parts);
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }

    public static boolean equalsIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    /**
     * Random text of the given length, from SecureRandom bytes in the given encoding.
     */
    public static String secureRandom(int length, Encoder encoder) {
        // Each byte gives two hex digits, so half the length is taken, rounded up. For length 5,
        // three bytes give six digits and substring keeps five; length 0 gives "".
        byte[] bytes = new byte[(length + 1) / 2];
        RANDOM.nextBytes(bytes);
        String encoded = switch (encoder) {
            case HEX -> HexFormat.of().formatHex(bytes);
        };
        return encoded.substring(0, length);
    }

}
