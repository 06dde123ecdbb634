/*
 * Base for the cache types: checks a dot-separated uppercase key prefix, fixes the database index
 * and an optional expiry in whole seconds, and builds each stored key from the prefix.
 */
package top.obnora.cache;

import java.time.Duration;

import top.obnora.core.AbstractOption;
import top.obnora.core.util.AssertUtil;
import top.obnora.core.util.StringUtil;

public abstract class AbstractCache {

    protected static final String PREFIX_SEPARATOR = ".";

    private final String prefix;

    protected final int db;

    protected final int expireSeconds;

    protected AbstractCache(String prefix, int db, AbstractOption<Duration> expireDuration) {
        // Accepts a prefix such as CHALLENGER.SMS_LOGIN; rejects lowercase letters, empty segments
        // and a leading or trailing dot.
        AssertUtil.isTrue(prefix.matches("^[A-Z_]+(\\" + PREFIX_SEPARATOR + "[A-Z_]+)*$"),
                "only dots and uppercase letters allowed");

        expireDuration.foreach(it -> AssertUtil.isTrue(it.getSeconds() <= Integer.MAX_VALUE, "expire duration can NOT larger than " + Integer.MAX_VALUE));

        this.prefix = prefix;
        this.db = db;
        // An absent duration yields 0 seconds.
        this.expireSeconds = expireDuration.map(Duration::getSeconds).getOrElse(0L).intValue();

    }


    protected String generateKey(String key) {
        return StringUtil.join(prefix, PREFIX_SEPARATOR, key);
    }
}
