/*
 * Exercises Challenger against the test Redis. prepare stores a secret and returns it, and
 * challenge compares a guess with it, giving no error on a match. Each test gets a fresh random
 * key, and the helper numbers every generated secret so that two generated secrets always differ.
 * The tests show that matching ignores case, that a matched secret works only once, that a stored
 * secret is reused only on request, and that too many wrong guesses lock the key, including
 * guesses that arrive at the same moment.
 */
package top.obnora.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.obnora.cache.TestRedis.CACHE;
import static top.obnora.cache.TestRedis.DB;
import static top.obnora.cache.TestRedis.direct;
import static top.obnora.cache.TestRedis.together;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import top.obnora.core.AbstractEither;
import top.obnora.core.AbstractOption;
import top.obnora.core.ErrorMessage;

class ChallengerTest {

    /**
     * JUnit makes a new instance for each test, so every test works on its own key.
     */
    private final String key = UUID.randomUUID().toString();

    /**
     * Gives Secret1, Secret2 and so on, so a newly generated secret never equals an earlier one.
     */
    private final AtomicInteger generated = new AtomicInteger();

    /**
     * The 100-second duration is the lock countdown that the ttl check in
     * tooManyWrongGuessesLockTheKeyForTheCountdown expects.
     */
    private Challenger challenger(int attemptLimit, boolean reuseSecret) {
        return new Challenger("LOGIN", DB, Duration.ofMinutes(5), () -> "Secret" + generated.incrementAndGet(),
                attemptLimit, Duration.ofSeconds(100), reuseSecret);
    }

    /**
     * Yields either the ErrorMessage or the secret text, so assertEquals can compare either kind
     * with one expected value.
     */
    private static Object result(AbstractEither<ErrorMessage, String> either) {
        return either.fold(error -> error, secret -> secret);
    }

    private static ErrorMessage error(AbstractOption<ErrorMessage> option) {
        // None becomes null, so assertNull means the guess matched.
        return option.getOrElse(null);
    }

    @Test
    void handsOutASecretAndChecksGuesses() {
        Challenger challenger = new Challenger("LOGIN", DB, Duration.ofMinutes(5), 3, Duration.ofMinutes(1), false);
        challenger.setSecretGenerator(() -> "AbC123");

        assertEquals("AbC123", result(CACHE.apply(challenger.prepare(key))));
        assertEquals(Challenger.Errors.SECRET_NOT_MATCH, error(CACHE.apply(challenger.challenge(key, "wrong"))));
        // The lower-case guess matches "AbC123", so case is ignored; the repeat then fails, so a
        // matched secret is used up.
        assertNull(error(CACHE.apply(challenger.challenge(key, "abc123"))));
        assertEquals(Challenger.Errors.SECRET_NOT_MATCH, error(CACHE.apply(challenger.challenge(key, "abc123"))));
    }

    @Test
    void prepareReusesTheStoredSecretOnlyWhenAsked() {
        Object first = result(CACHE.apply(challenger(3, true).prepare(key)));
        assertEquals(first, result(CACHE.apply(challenger(3, true).prepare(key))));
        // With reuse off, prepare generates a new secret even though one is stored.
        assertNotEquals(first, result(CACHE.apply(challenger(3, false).prepare(key))));
    }

    @Test
    void tooManyWrongGuessesLockTheKeyForTheCountdown() {
        Challenger challenger = challenger(2, false);
        Object secret = result(CACHE.apply(challenger.prepare(key)));
        // Three wrong guesses against a limit of 2 all report SECRET_NOT_MATCH, and the key is
        // locked afterwards.
        for (int i = 0; i < 3; i++) {
            assertEquals(Challenger.Errors.SECRET_NOT_MATCH, error(CACHE.apply(challenger.challenge(key, "wrong"))));
        }

        long ttl = direct(jedis -> jedis.ttl("CHALLENGER.LOGIN." + key));
        // The lock's ttl lies within the 100-second countdown; the lower bound of 90 allows for a
        // slow run.
        assertTrue(ttl > 90 && ttl <= 100, "ttl " + ttl);
        // Once the key is locked, both the right secret and a new prepare get
        // ATTEMPT_LIMIT_REACHED.
        assertEquals(Challenger.Errors.ATTEMPT_LIMIT_REACHED, error(CACHE.apply(challenger.challenge(key, (String) secret))));
        assertEquals(Challenger.Errors.ATTEMPT_LIMIT_REACHED, result(CACHE.apply(challenger.prepare(key))));
    }

    @Test
    void wrongGuessesSentTogetherEachCountAnAttempt() throws Exception {
        Challenger challenger = challenger(2, false);
        Object secret = result(CACHE.apply(challenger.prepare(key)));

        List<ErrorMessage> errors = together(() -> error(CACHE.apply(challenger.challenge(key, "wrong"))));
        // Eight concurrent wrong guesses against a limit of 2 give exactly three SECRET_NOT_MATCH,
        // the same count as sequential guesses, so no attempt is lost.
        assertEquals(3, Collections.frequency(errors, Challenger.Errors.SECRET_NOT_MATCH));
        assertEquals(Challenger.Errors.ATTEMPT_LIMIT_REACHED, error(CACHE.apply(challenger.challenge(key, (String) secret))));
    }

    @Test
    void challengeBeforePrepareNeverMatchesUntilAPrepare() {
        Challenger challenger = challenger(3, false);
        // With no secret stored, every guess fails.
        assertEquals(Challenger.Errors.SECRET_NOT_MATCH, error(CACHE.apply(challenger.challenge(key, "not_prepared"))));
        assertEquals(Challenger.Errors.SECRET_NOT_MATCH, error(CACHE.apply(challenger.challenge(key, "not_prepared"))));

        Object secret = result(CACHE.apply(challenger(3, true).prepare(key)));
        // Under a limit of 3, the two earlier failed guesses do not stop the original challenger
        // from accepting a secret prepared later.
        assertNull(error(CACHE.apply(challenger.challenge(key, (String) secret))));
    }

}
