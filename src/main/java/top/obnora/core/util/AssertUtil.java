package top.obnora.core.util;

/**
 * Argument checks that fail with an unchecked exception instead of a return value.
 */
public class AssertUtil {

    /**
     * Throws IllegalArgumentException with the message when the condition is false.
     */
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

}
