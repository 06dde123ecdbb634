/*
 * Null test that can be passed as a method reference.
 */
package top.obnora.core.util;

public class ObjectUtil {

    public static boolean isNull(Object object) {
        return object == null;
    }

}
