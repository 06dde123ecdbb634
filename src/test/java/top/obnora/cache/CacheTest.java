/*
 * Checks that Cache returns its connection to the pool when the job throws. The pool has one
 * connection, so a connection kept by either failing call would leave the last call unable to
 * borrow one.
 */
package top.obnora.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static top.obnora.cache.TestRedis.DB;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import top.obnora.core.None;

class CacheTest {

    @Test
    void connectionGoesBackToThePoolWhenTheFunctionThrows() {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(1);
        // After 500 ms of waiting for the single connection, the borrow gives up, so a leak fails
        // the test instead of hanging it.
        config.setMaxWait(Duration.ofMillis(500));
        try (JedisPool pool = new JedisPool(config, TestRedis.HOST, TestRedis.PORT)) {
            Cache cache = new Cache(pool);
            String key = UUID.randomUUID().toString();
            // No secret generator is set, so prepare throws.
            Challenger challenger = new Challenger("ONE", DB, Duration.ofMinutes(1), 3, Duration.ofMinutes(1), false);

            assertThrows(NullPointerException.class, () -> cache.apply(challenger.prepare(key)));
            assertThrows(IllegalStateException.class, () -> cache.accept(jedis -> {
                throw new IllegalStateException();
            }));
            // The key is new and random, so its first increase must return 1.
            assertEquals(1L, cache.apply(new Counter("ONE", DB, None.apply(), false, 0).increase(key)));
        }
    }

}
