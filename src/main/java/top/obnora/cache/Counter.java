/*
 * Keeps a signed whole-number count per key in Redis under COUNTER-prefixed keys, with an optional
 * expiry and an optional upper limit. increase and decrease share exec, which applies INCR or DECR
 * and then arranges the expiry. get reads the count, set writes a raw value, and isLimitReached
 * compares the count to the limit. Each method returns a function to run on a Jedis connection,
 * selecting the configured database first.
 */
package top.obnora.cache;

import java.time.Duration;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import top.obnora.core.AbstractOption;
import top.obnora.core.ErrorMessage;
import top.obnora.core.None;
import top.obnora.core.Some;
import top.obnora.core.util.StringUtil;

public class Counter extends AbstractCache {

    private static final ErrorMessage ERROR_COUNTER_LIMIT_REACHED = new ErrorMessage(CacheConstants.MODULE, "COUNTER", "LIMIT_REACHED");

    /**
     * When true, each update restarts the expiry, giving a sliding window; when false, the expiry
     * is set once, by an update that finds the key without one.
     */
    private final boolean refreshExpireTimeAfterUpdate;

    private final long NO_TIMER = -1L;

    /**
     * Zero or below turns the limit check off.
     */
    private final long limit;

    public Counter(String prefix, int db, AbstractOption<Duration> expireDuration, boolean refreshExpireTimeAfterUpdate, long limit) {
        super(StringUtil.join("COUNTER", PREFIX_SEPARATOR, prefix), db, expireDuration);
        this.refreshExpireTimeAfterUpdate = refreshExpireTimeAfterUpdate;
        this.limit = limit;
    }

    /**
     * return ERROR if limit reached while enable limit mode.
     *
     * @param key Key.
     * @return Error if reached.
     */
    public Function<Jedis, AbstractOption<ErrorMessage>> isLimitReached(String key) {

        return jedis -> {

            String theKey = generateKey(key);

            Pipeline p = jedis.pipelined();
            p.select(db);
            Response<String> countResponse = p.get(theKey);
            p.sync();

            long dbCounts;
            if (StringUtil.isEmpty(countResponse.get())) {
                dbCounts = 0;
            } else {
                dbCounts = Long.parseLong(countResponse.get());
            }

            // Reaching the limit also deletes the key, so the check resets the count: with limit 5
            // and a stored 5, this call errors and the next sees 0.
            if (this.limit > 0 && dbCounts >= this.limit) {
                jedis.del(theKey);
                return Some.apply(ERROR_COUNTER_LIMIT_REACHED);
            }


            return None.apply();

        };

    }

    public Function<Jedis, String> set(String key, String value) {
        return jedis -> {

            String theKey = generateKey(key);

            Pipeline p = jedis.pipelined();
            p.select(db);
            // SET drops any expiry on the key, so the next increase or decrease finds no TTL and
            // restores expireSeconds; an empty reply is reported as ERROR.
            Response<String> replyResponse = p.set(theKey, value);
            p.sync();

            if (StringUtil.isEmpty(replyResponse.get())) {
                return "ERROR";
            } else {
                return replyResponse.get();
            }
        };

    }

    public Function<Jedis, Long> get(String key) {
        return jedis -> {

            String theKey = generateKey(key);

            Pipeline p = jedis.pipelined();
            p.select(db);
            Response<String> countResponse = p.get(theKey);
            p.sync();

            if (StringUtil.isEmpty(countResponse.get())) {
                return 0L;
            } else {
                // A non-numeric value stored through set makes parseLong throw
                // NumberFormatException.
                return Long.parseLong(countResponse.get());
            }
        };
    }

    private enum Command {
        increase, decrease
    }

    private Function<Jedis, Long> exec(String key, Command command) {
        return jedis -> {

            String theKey = generateKey(key);

            Pipeline p = jedis.pipelined();
            p.select(db);
            Response<Long> countResponse;
            if (command == Command.decrease) {
                countResponse = p.decr(theKey);
            } else if (command == Command.increase) {
                countResponse = p.incr(theKey);
            } else {
                throw new IllegalArgumentException("unknown counter command detected.");
            }

            if (this.refreshExpireTimeAfterUpdate && this.expireSeconds > 0) {
                p.expire(theKey, this.expireSeconds);
            }

            Response<Long> ttlResponse = p.ttl(theKey);

            p.sync();

            // A missing key is created by INCR or DECR at 1 or -1 with no TTL, which this branch
            // catches. With 60 seconds and no refresh, an update at 30 seconds leaves 30 seconds
            // to run, and the count restarts once the key lapses.
            if (ttlResponse.get() == NO_TIMER && this.expireSeconds > 0) {
                jedis.expire(theKey, this.expireSeconds);
            }

            return countResponse.get();

        };
    }


    /**
     * increase by key.
     */
    public Function<Jedis, Long> increase(String key) {
        return exec(key, Command.increase);
    }

    /**
     * decrease by key.
     */
    public Function<Jedis, Long> decrease(String key) {
        return exec(key, Command.decrease);
    }

}
