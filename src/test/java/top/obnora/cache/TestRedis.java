package top.obnora.cache;

import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The Redis server the tests run against, from REDIS_HOST / REDIS_PORT, and the db they use.
 */
final class TestRedis {

    static final String HOST = System.getenv().getOrDefault("REDIS_HOST", "localhost");
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379"));
    static final int DB = 1;

    static final Cache CACHE = new Cache(new JedisPool(HOST, PORT));

    /**
     * Reads Redis directly; it selects the db itself, as a select inside a pipeline is not tracked by Jedis.
     */
    static <T> T direct(Function<Jedis, T> func) {
        return CACHE.apply(jedis -> {
            jedis.select(DB);
            return func.apply(jedis);
        });
    }

}
