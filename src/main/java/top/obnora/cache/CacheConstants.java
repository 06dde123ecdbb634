/*
 * Holds the module name used in the Challenger and Counter error messages.
 */
package top.obnora.cache;

public class CacheConstants {

    public static final String MODULE = "CACHE";

}
