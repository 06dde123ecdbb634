/*
 * Checks Counter against the test Redis and reads each key's ttl directly. It covers counting up
 * and down, setting the value from text, the expiry a new key gets, refresh as the only way that
 * expiry is pushed back, and a limit that reports LIMIT_REACHED and leaves the count at 0.
 */
package top.obnora.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.obnora.cache.TestRedis.CACHE;
import static top.obnora.cache.TestRedis.DB;
import static top.obnora.cache.TestRedis.direct;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import top.obnora.core.ErrorMessage;
import top.obnora.core.None;
import top.obnora.core.Some;

class CounterTest {

    private final String key = UUID.randomUUID().toString();

    private long ttl(String prefix) {
        // The counter's key is "COUNTER." + prefix + "." + key, so the ttl is read straight from
        // Redis without going through Counter.
        return direct(jedis -> jedis.ttl("COUNTER." + prefix + "." + key));
    }

    @Test
    void countsUpAndDown() {
        Counter counter = new Counter("PAGE.VIEWS", DB, Some.apply(Duration.ofMinutes(1)), false, 0);

        // A key that does not exist reads as 0.
        assertEquals(0L, CACHE.apply(counter.get(key)));
        assertEquals(1L, CACHE.apply(counter.increase(key)));
        assertEquals(2L, CACHE.apply(counter.increase(key)));
        assertEquals(1L, CACHE.apply(counter.decrease(key)));
        // set takes the value as text and returns Redis's "OK" reply.
        assertEquals("OK", CACHE.apply(counter.set(key, "7")));
        assertEquals(7L, CACHE.apply(counter.get(key)));
        // A limit of 0 is never reported as reached here, even at a count of 7.
        assertNull(CACHE.apply(counter.isLimitReached(key)).getOrElse(null));
    }

    @Test
    void newKeyGetsTheExpiryAndOnlyRefreshPushesItBack() {
        Counter counter = new Counter("KEEP", DB, Some.apply(Duration.ofSeconds(100)), false, 0);
        CACHE.apply(counter.increase(key));
        long ttl = ttl("KEEP");
        // The first increase gives the new key the full 100-second expiry.
        assertTrue(ttl > 90 && ttl <= 100, "ttl " + ttl);

        // The expiry is cut to 10 seconds by hand; an increase without refresh leaves it there.
        direct(jedis -> jedis.expire("COUNTER.KEEP." + key, 10));
        CACHE.apply(counter.increase(key));
        assertTrue(ttl("KEEP") <= 10);

        Counter refreshing = new Counter("KEEP", DB, Some.apply(Duration.ofSeconds(100)), true, 0);
        // A refreshing counter, even when decreasing, sets the expiry back to 100 seconds.
        CACHE.apply(refreshing.decrease(key));
        assertTrue(ttl("KEEP") > 90);
    }

    @Test
    void reachingTheLimitGivesTheErrorAndStartsAgain() {
        Counter counter = new Counter("LOGIN", DB, None.apply(), false, 2);
        CACHE.apply(counter.increase(key));
        // With None as the expiry the key has no ttl, which Redis reports as -1.
        assertEquals(-1L, ttl("LOGIN"));
        assertNull(CACHE.apply(counter.isLimitReached(key)).getOrElse(null));

        CACHE.apply(counter.increase(key));
        ErrorMessage error = CACHE.apply(counter.isLimitReached(key)).getOrElse(null);
        assertEquals("LIMIT_REACHED", error.code());
        // Reaching the limit gives LIMIT_REACHED, and the count reads 0 afterwards.
        assertEquals(0L, CACHE.apply(counter.get(key)));
    }

}
