/*
 * Connects to Redis through a Jedis pool, wraps the pool in a Cache, and runs a counter, a
 * challenger and a redeemer once each against db 1, printing every result. Each library call
 * builds a job, and cache.apply runs that job. Either and Option results are folded into printable
 * text, and errors are printed through ErrorMessage.toString. The challenger's secret and the
 * redeemer's token are read back from earlier results, so the order of calls matters.
 */
import java.time.Duration;

import redis.clients.jedis.JedisPool;

import top.obnora.cache.Cache;
import top.obnora.cache.Challenger;
import top.obnora.cache.Counter;
import top.obnora.cache.Redeemer;
import top.obnora.core.ErrorMessage;
import top.obnora.core.Some;
import top.obnora.core.util.StringUtil;

/**
 * Runs each job of the library once against the Redis server named by REDIS_HOST / REDIS_PORT.
 */
public class Example {

    public static void main(String[] args) {
        String host = System.getenv().getOrDefault("REDIS_HOST", "localhost");
        // Integer.parseInt throws NumberFormatException when REDIS_PORT holds non-numeric text,
        // before any connection is made.
        int port = Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379"));
        int db = 1;

        // try-with-resources closes the pool and its connections when main ends or throws.
        try (JedisPool pool = new JedisPool(host, port)) {
            Cache cache = new Cache(pool);

            Counter counter = new Counter("EXAMPLE.VISITS", db, Some.apply(Duration.ofMinutes(1)), false, 5);
            System.out.println("counter increase: " + cache.apply(counter.increase("home")));
            System.out.println("counter get: " + cache.apply(counter.get("home")));
            // isLimitReached gives an Option that holds an error only once the limit is reached,
            // and None prints as "not reached".
            System.out.println("counter limit: " + cache.apply(counter.isLimitReached("home")).map(ErrorMessage::toString).getOrElse("not reached"));

            Challenger challenger = new Challenger("EXAMPLE.LOGIN", db, Duration.ofMinutes(5),
                    () -> StringUtil.secureRandom(6, StringUtil.Encoder.HEX), 3, Duration.ofMinutes(10), false);
            // fold turns an error into its text, so after a failed prepare the guesses below use
            // that text as the secret.
            String secret = cache.apply(challenger.prepare("alice")).fold(ErrorMessage::toString, it -> it);
            System.out.println("challenger secret: " + secret);
            System.out.println("challenger wrong guess: " + cache.apply(challenger.challenge("alice", "wrong")).map(ErrorMessage::toString).getOrElse("matched"));
            System.out.println("challenger right guess: " + cache.apply(challenger.challenge("alice", secret)).map(ErrorMessage::toString).getOrElse("matched"));

            Redeemer<String> redeemer = new Redeemer<>("EXAMPLE.GIFT", db, Duration.ofMinutes(5), 3, true, String.class);
            String token = cache.apply(redeemer.post("order-1", "gift card")).fold(ErrorMessage::toString, it -> it);
            System.out.println("redeemer token: " + token);
            // The redeemer is built with true for its sixth argument, and RedeemerTest shows such
            // an item is given only once, so the second redeem prints an error.
            System.out.println("redeemer redeem: " + cache.apply(redeemer.redeem(token)).fold(ErrorMessage::toString, it -> it));
            System.out.println("redeemer redeem again: " + cache.apply(redeemer.redeem(token)).fold(ErrorMessage::toString, it -> it));
        }
    }

}
