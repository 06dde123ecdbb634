/*
 * Expects Redeemer construction to throw IllegalArgumentException for the prefix "GIFT." and for
 * an expiry of Integer.MAX_VALUE + 1 seconds, one second more than fits an int.
 */
package top.obnora.cache;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static top.obnora.cache.TestRedis.DB;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class AbstractCacheTest {

    @Test
    void prefixAndExpiryAreCheckedWhenTheCacheIsBuilt() {
        assertThrows(IllegalArgumentException.class,
                () -> new Redeemer<>("GIFT.", DB, Duration.ofMinutes(1), 3, false, String.class));
        assertThrows(IllegalArgumentException.class,
                () -> new Redeemer<>("GIFT", DB, Duration.ofSeconds(Integer.MAX_VALUE + 1L), 3, false, String.class));
    }

}
