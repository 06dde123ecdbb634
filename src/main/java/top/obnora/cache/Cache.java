package top.obnora.cache;

import java.util.function.Consumer;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class Cache {

    private final JedisPool pool;

    public Cache(JedisPool pool) {
        this.pool = pool;
    }


    /**
     * Borrows one pooled connection per call and returns it after the function finishes, also
     * when the function throws; the exception still reaches the caller.
     */
    public <T> T apply(Function<Jedis, T> func) {
        try (Jedis jedis = pool.getResource()) {
            return func.apply(jedis);
        }
    }

    public void accept(Consumer<Jedis> consumer) {
        try (Jedis jedis = pool.getResource()) {
            consumer.accept(jedis);
        }
    }

}
