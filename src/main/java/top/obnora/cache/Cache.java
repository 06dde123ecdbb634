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
     * Borrows one pooled connection per call and returns it after the function finishes; if the
     * function throws, close is skipped.
     */
    public <T> T apply(Function<Jedis, T> func) {
        Jedis jedis = pool.getResource();
        T result = func.apply(jedis);
        jedis.close();
        return result;
    }

    public void accept(Consumer<Jedis> consumer) {
        Jedis jedis = pool.getResource();
        consumer.accept(jedis);
        jedis.close();
    }

}
