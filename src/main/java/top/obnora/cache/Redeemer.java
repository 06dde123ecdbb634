/*
 * Stores an item as JSON in a Redis hash together with a per-entry random secret and a failed-try
 * count, and hands back a token signed with that secret. post writes the entry and returns the
 * token. redeem reads the id out of the token, loads the entry, checks the token against the
 * stored secret and returns the item, counting each bad token and optionally deleting the entry on
 * success. Both return functions to run on a Jedis connection.
 */
package top.obnora.cache;

import java.time.Duration;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import top.obnora.core.AbstractEither;
import top.obnora.core.AbstractOption;
import top.obnora.core.ErrorMessage;
import top.obnora.core.Left;
import top.obnora.core.Right;
import top.obnora.core.Some;
import top.obnora.core.util.CryptographyUtil;
import top.obnora.core.util.ObjectUtil;
import top.obnora.core.util.StringUtil;
import top.obnora.json.Json;

/**
 * Redeem cache.
 *
 * @param <T> Object type.
 */
public class Redeemer<T> extends AbstractCache {

    private static final ErrorMessage TRIES_LIMIT_REACHED = new ErrorMessage("cache", "redeemer", "tries_limit_reached");

    private static final ErrorMessage NOT_FOUND = new ErrorMessage("cache", "redeemer", "not_found");

    /**
     * Zero or below disables the try limit.
     */
    private final int tries;
    private final Class<T> clazz;

    private final String SECRET_KEY = "s";
    private final String ITEM_KEY = "i";
    private final String TRIES_KEY = "t";


    private boolean consumable;

    public Redeemer(String prefix, int db, Duration expireDuration, int tries, boolean consumable, Class<T> clazz) {
        // Unlike Challenger and Counter, the prefix is used as given, so it alone must pass the
        // uppercase pattern.
        super(prefix, db, Some.apply(expireDuration));
        this.tries = tries;
        this.clazz = clazz;
        this.consumable = consumable;
    }

    public Function<Jedis, AbstractEither<ErrorMessage, T>> redeem(String token) {
        return jedis ->
                CryptographyUtil.getMessageWithoutCheck(token).flatMap(id -> {

                    // The id is taken from the token unchecked, only to find the entry whose
                    // stored secret then verifies the token.
                    String theKey = generateKey(id);

                    Pipeline pipeline = jedis.pipelined();
                    pipeline.select(db);

                    Response<String> itemResponse = pipeline.hget(theKey, ITEM_KEY);
                    Response<String> secretResponse = pipeline.hget(theKey, SECRET_KEY);
                    Response<String> triesResponse = pipeline.hget(theKey, TRIES_KEY);
                    pipeline.sync();

                    // All three fields must exist; an expired, consumed or never-posted id gives
                    // NOT_FOUND.
                    if (!ObjectUtil.isNull(itemResponse.get()) && !ObjectUtil.isNull(secretResponse.get()) && !ObjectUtil.isNull(triesResponse.get())) {

                        // exists.

                        if (this.tries > 0) {
                            int dbTries = Integer.parseInt(triesResponse.get());
                            // With tries 3, once three bad tokens are counted, every redeem
                            // returns TRIES_LIMIT_REACHED, a valid token included, until the entry
                            // expires or is posted again.
                            if (this.tries <= dbTries) {
                                return Left.apply(TRIES_LIMIT_REACHED);
                            }
                        }

                        // A bad signature increments the stored try count; a good one returns the
                        // item, deleting it first if consumable: only the call whose delete removes
                        // the entry gets it, so a consumable item is given once.
                        return CryptographyUtil.getMessage(token, secretResponse.get()).fold(error -> {

                            Pipeline triesPipeline = jedis.pipelined();
                            triesPipeline.select(db);
                            // HINCRBY keeps the count exact when bad tokens arrive together; it
                            // leaves the entry's expiry unchanged.
                            triesPipeline.hincrBy(theKey, TRIES_KEY, 1);
                            triesPipeline.sync();

                            return Left.apply(error);
                        }, s -> {
                            if (this.consumable && jedis.del(theKey) == 0) //is consumable
                                return Left.apply(NOT_FOUND);
                            return Right.apply(Json.readValue(itemResponse.get(), this.clazz));
                        });

                    } else {
                        return Left.apply(NOT_FOUND);
                    }
                });

    }

    public Function<Jedis, AbstractEither<ErrorMessage, String>> post(String id, T item) {
        return jedis -> {
            // Each post makes a fresh secret, so posting an id again makes its older tokens fail
            // verification and resets tries to 0.
            String secret = StringUtil.secureRandom(64, StringUtil.Encoder.HEX);
            String token = CryptographyUtil.signAsToken(id, secret);

            String theKey = generateKey(id);

            //write to cache.
            Pipeline pipeline = jedis.pipelined();
            pipeline.select(db);
            pipeline.hset(theKey, ITEM_KEY, Json.writeValueAsString(item));
            pipeline.hset(theKey, SECRET_KEY, secret);
            pipeline.hset(theKey, TRIES_KEY, "0");
            pipeline.expire(theKey, expireSeconds);

            pipeline.sync();

            return Right.apply(token);
        };

    }

}
