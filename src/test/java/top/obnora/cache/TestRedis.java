package top.obnora.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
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
            // The db is chosen on every call instead of being taken from whichever connection the
            // pool hands out.
            jedis.select(DB);
            return func.apply(jedis);
        });
    }

    /**
     * Makes the same call from eight threads at once, as many as the pool's connections, and
     * collects the results.
     */
    static <T> List<T> together(Callable<T> call) throws Exception {
        // The barrier holds each thread until all eight wait, so the calls start together; it
        // needs all eight threads to run at once.
        CyclicBarrier start = new CyclicBarrier(8);
        Callable<T> startTogether = () -> {
            start.await();
            return call.call();
        };
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<T> results = new ArrayList<>();
        for (Future<T> result : threads.invokeAll(Collections.nCopies(8, startTogether))) {
            // get rethrows a failed call as ExecutionException; results keep the order in which
            // the calls were submitted.
            results.add(result.get());
        }
        threads.shutdown();
        return results;
    }

}
