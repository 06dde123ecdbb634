/*
 * Runs a guess-the-secret challenge per key, keeping a secret, a failed-attempt count and a
 * disabled flag in one Redis hash under a CHALLENGER-prefixed key. prepare hands out the secret
 * and challenge checks a guess against it; each returns a function to run on a Jedis connection,
 * such as one lent by Cache.apply. A matching guess deletes the hash and yields an empty option. A
 * wrong guess raises the count and, past the limit, locks the key until a countdown expiry removes
 * the hash, after which prepare starts again from zero attempts.
 */
package top.obnora.cache;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Setter;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

import top.obnora.core.AbstractEither;
import top.obnora.core.AbstractOption;
import top.obnora.core.ErrorMessage;
import top.obnora.core.Left;
import top.obnora.core.None;
import top.obnora.core.Right;
import top.obnora.core.Some;
import top.obnora.core.util.AssertUtil;
import top.obnora.core.util.StringUtil;

public class Challenger extends AbstractCache {


    static public final String ENTITY_NAME = "CHALLENGER";

    static private final String SECRET_FIELD_NAME = "SECRET";
    static private final String ATTEMPTS_FIELD_NAME = "ATTEMPTS";
    static private final String IS_ATTEMPT_DISABLED_FIELD_NAME = "IS_ATTEMPT_DISABLED";


    /**
     * Written as the stored secret when challenge runs before prepare, so a guess equal to it is
     * never accepted; the next prepare replaces it with a new secret.
     */
    private static final String NOT_PREPARED = "NOT_PREPARED";

    public static class Errors {

        public static final ErrorMessage SECRET_NOT_MATCH = new ErrorMessage(CacheConstants.MODULE, ENTITY_NAME, "SECRET_NOT_MATCH");
        public static final ErrorMessage ATTEMPT_LIMIT_REACHED = new ErrorMessage(CacheConstants.MODULE, ENTITY_NAME, "ATTEMPT_LIMIT_REACHED");

    }

    /**
     * Only the first constructor sets this; with the second, set it through the Lombok setter
     * before prepare has to create a secret.
     */
    @Setter
    private Supplier<String> secretGenerator;

    /**
     * Wrong guesses tolerated before locking: with 3, the fourth wrong guess sets the flag.
     */
    private final int attemptLimit;
    private final boolean reuseSecret;
    /**
     * Expiry given to a locked key; its lapse removes the hash and so lifts the lock.
     */
    private final int attemptDisabledCountDownSeconds;


    public Challenger(String prefix, int db, Duration expireDuration, Supplier<String> secretGenerator, int attemptLimit, Duration attemptDisabledCountDownDuration, boolean reuseSecret) {
        super(StringUtil.join(ENTITY_NAME, PREFIX_SEPARATOR, prefix), db, Some.apply(expireDuration));
        // Bounds the countdown so the int cast below keeps its value; the main expiry is bounded
        // by the superclass.
        AssertUtil.isTrue(attemptDisabledCountDownDuration.getSeconds() <= Integer.MAX_VALUE, "attempt disabled count down duration can NOT larger than " + Integer.MAX_VALUE);
        this.secretGenerator = secretGenerator;
        this.attemptLimit = attemptLimit;
        this.attemptDisabledCountDownSeconds = (int) attemptDisabledCountDownDuration.getSeconds();
        this.reuseSecret = reuseSecret;
    }

    public Challenger(String prefix, int db, Duration expireDuration, int attemptLimit, Duration attemptDisabledCountDownDuration, boolean reuseSecret) {
        super(StringUtil.join(ENTITY_NAME, PREFIX_SEPARATOR, prefix), db, Some.apply(expireDuration));
        AssertUtil.isTrue(attemptDisabledCountDownDuration.getSeconds() <= Integer.MAX_VALUE, "attempt disabled count down duration can NOT larger than " + Integer.MAX_VALUE);
        this.attemptLimit = attemptLimit;
        this.attemptDisabledCountDownSeconds = (int) attemptDisabledCountDownDuration.getSeconds();
        this.reuseSecret = reuseSecret;
    }

    /**
     * Returns Left ATTEMPT_LIMIT_REACHED without writing while the key is locked. Otherwise it
     * rewrites all three fields with the flag false and resets the expiry to expireSeconds, so
     * each prepare restarts the window, and returns Right with the secret.
     */
    public Function<Jedis, AbstractEither<ErrorMessage, String>> prepare(String key) {
        return jedis -> {

            String theKey = generateKey(key);

            String theSecret;
            int theAttempts;


            Pipeline p1 = jedis.pipelined();
            p1.select(db);
            Response<String> dbSecretResponse = p1.hget(theKey, SECRET_FIELD_NAME);
            Response<String> dbAttemptsResponse = p1.hget(theKey, ATTEMPTS_FIELD_NAME);
            Response<String> dbIsAttemptDisabledResponse = p1.hget(theKey, IS_ATTEMPT_DISABLED_FIELD_NAME);
            p1.sync();

            // State counts only if all three fields are non-empty; a partial hash is handled like
            // a missing one.
            if (!StringUtil.isEmpty(dbSecretResponse.get()) && !StringUtil.isEmpty(dbIsAttemptDisabledResponse.get()) && !StringUtil.isEmpty(dbAttemptsResponse.get())) {

                boolean dbIsAttemptDisabled = Boolean.parseBoolean(dbIsAttemptDisabledResponse.get());
                int dbAttempts = Integer.parseInt(dbAttemptsResponse.get());

                if (dbIsAttemptDisabled) {
                    return Left.apply(Challenger.Errors.ATTEMPT_LIMIT_REACHED);
                } else {

                    // When reuseSecret is false, or the stored secret is NOT_PREPARED, each prepare
                    // replaces the secret, so earlier secrets stop matching while the attempt count
                    // carries over.
                    if (reuseSecret && !StringUtil.equals(NOT_PREPARED, dbSecretResponse.get())) {
                        theSecret = dbSecretResponse.get();
                    } else {
                        theSecret = this.secretGenerator.get();
                    }
                    // Attempts carry over: a challenge before prepare leaves 1, so the first
                    // prepare keeps 1 and one fewer wrong guess is tolerated.
                    theAttempts = dbAttempts;
                }
            } else {
                theSecret = this.secretGenerator.get();
                theAttempts = 0;
            }

            Pipeline pipeline = jedis.pipelined();
            pipeline.select(this.db);
            pipeline.hset(theKey, SECRET_FIELD_NAME, theSecret);
            pipeline.hset(theKey, ATTEMPTS_FIELD_NAME,
                    String.valueOf(theAttempts)
            );
            // Always false here, since a locked key returned earlier.
            pipeline.hset(theKey, IS_ATTEMPT_DISABLED_FIELD_NAME, Boolean.toString(false));
            pipeline.expire(theKey, this.expireSeconds);
            pipeline.sync();
            return Right.apply(theSecret);
        };

    }

    /**
     * Returns an empty option on a match, else SECRET_NOT_MATCH or ATTEMPT_LIMIT_REACHED; the
     * match ignores case, so a stored ab12 accepts AB12.
     */
    public Function<Jedis, AbstractOption<ErrorMessage>> challenge(String key, String secret) {
        return jedis -> {

            String theKey = generateKey(key);

            String theSecret;
            int theAttempts;
            boolean theIsAttemptDisabled;
            int theExpireSeconds;

            // The key is watched, so a result is written only if no other call changed the key after
            // this read; otherwise the challenge runs again on what that call wrote.
            jedis.select(this.db);
            jedis.watch(theKey);
            Pipeline p1 = jedis.pipelined();
            Response<String> dbSecretResponse = p1.hget(theKey, SECRET_FIELD_NAME);
            Response<String> dbAttemptsResponse = p1.hget(theKey, ATTEMPTS_FIELD_NAME);
            Response<String> dbIsAttemptDisabledResponse = p1.hget(theKey, IS_ATTEMPT_DISABLED_FIELD_NAME);
            // TTL is read so an ordinary failure keeps the remaining lifetime instead of renewing
            // it.
            Response<Long> dbTTLResponse = p1.ttl(theKey);
            p1.sync();

            String dbSecret = dbSecretResponse.get();

            if (!StringUtil.isEmpty(dbSecret) && !StringUtil.isEmpty(dbIsAttemptDisabledResponse.get()) && !StringUtil.isEmpty(dbAttemptsResponse.get())) {
                int dbAttempts = Integer.parseInt(dbAttemptsResponse.get());
                boolean dbIsAttemptDisabled = Boolean.parseBoolean(dbIsAttemptDisabledResponse.get());

                if (dbIsAttemptDisabled) {
                    // Returns without writing, so further guesses on a locked key never push its
                    // countdown back.
                    return Some.apply(Challenger.Errors.ATTEMPT_LIMIT_REACHED);
                }

                if (StringUtil.equalsIgnoreCase(dbSecret, secret) && !StringUtil.equals(NOT_PREPARED, dbSecret)) {
                    // Deleting the hash makes a secret good for one match; null from exec means
                    // the watched key changed, so the check reruns on fresh state.
                    Transaction deletion = jedis.multi();
                    deletion.del(theKey);
                    if (deletion.exec() == null) {
                        return challenge(key, secret).apply(jedis);
                    }
                    return None.apply();
                }

                theSecret = dbSecret;

                int nowAttempts = dbAttempts + 1;
                // With attemptLimit 3, stored 2 becomes 3 and stays open, while stored 3 becomes
                // 4, which locks the key and switches the expiry to the countdown.
                if (nowAttempts > attemptLimit) {
                    theAttempts = nowAttempts;
                    theIsAttemptDisabled = true;
                    theExpireSeconds = this.attemptDisabledCountDownSeconds;
                } else {
                    theAttempts = nowAttempts;
                    theIsAttemptDisabled = false;
                    theExpireSeconds = dbTTLResponse.get().intValue();
                }
            } else {
                //not prepared
                theSecret = NOT_PREPARED;
                theAttempts = 1;
                theIsAttemptDisabled = false;
                theExpireSeconds = this.expireSeconds;
            }

            // now update secret
            Transaction p2 = jedis.multi();
            p2.hset(theKey, SECRET_FIELD_NAME, theSecret);
            p2.hset(theKey, ATTEMPTS_FIELD_NAME, String.valueOf(theAttempts));
            p2.hset(theKey, IS_ATTEMPT_DISABLED_FIELD_NAME, Boolean.toString(theIsAttemptDisabled));
            p2.expire(theKey, theExpireSeconds);
            // Retrying instead of writing over another call's change means each counted guess
            // builds on the latest stored count.
            if (p2.exec() == null) {
                return challenge(key, secret).apply(jedis);
            }
            // The guess that trips the lock also reports SECRET_NOT_MATCH; ATTEMPT_LIMIT_REACHED
            // appears from the next call.
            return Some.apply(Challenger.Errors.SECRET_NOT_MATCH);
        };

    }

}
