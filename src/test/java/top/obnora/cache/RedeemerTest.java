/*
 * Checks Redeemer. post stores an item under an id and returns a signed token, and redeem turns
 * that token back into the item. The item is a record, so assertEquals compares gifts by value.
 * The tests cover redeeming the same token twice, a consumable item given only once even under
 * eight concurrent redeems, a tries limit that counts bad signatures, and refusal of tokens that
 * are unknown or malformed.
 */
package top.obnora.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static top.obnora.cache.TestRedis.CACHE;
import static top.obnora.cache.TestRedis.DB;
import static top.obnora.cache.TestRedis.together;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import top.obnora.core.AbstractEither;
import top.obnora.core.ErrorMessage;
import top.obnora.core.util.CryptographyUtil;

class RedeemerTest {

    record Gift(String name, int amount) {
    }

    private final String id = UUID.randomUUID().toString();

    private final Gift gift = new Gift("card", 50);

    private static String token(AbstractEither<ErrorMessage, String> posted) {
        // An error becomes null; every post in these tests is expected to succeed.
        return posted.fold(error -> null, token -> token);
    }

    /**
     * The item, or the error's code.
     */
    private static Object result(AbstractEither<ErrorMessage, Gift> redeemed) {
        // An error becomes its code, so assertEquals can check it as a string.
        return redeemed.fold(ErrorMessage::code, gift -> gift);
    }

    @Test
    void givesTheItemBackForItsToken() {
        Redeemer<Gift> redeemer = new Redeemer<>("GIFT", DB, Duration.ofMinutes(5), 3, false, Gift.class);
        String token = token(CACHE.apply(redeemer.post(id, gift)));

        assertEquals(gift, result(CACHE.apply(redeemer.redeem(token))));
        // The item is not consumable, so the same token redeems again.
        assertEquals(gift, result(CACHE.apply(redeemer.redeem(token))));
    }

    @Test
    void consumableItemIsGivenOnce() throws Exception {
        Redeemer<Gift> redeemer = new Redeemer<>("GIFT", DB, Duration.ofMinutes(5), 3, true, Gift.class);
        String token = token(CACHE.apply(redeemer.post(id, gift)));

        assertEquals(gift, result(CACHE.apply(redeemer.redeem(token))));
        // The item is consumable, so the second redeem gets not_found.
        assertEquals("not_found", result(CACHE.apply(redeemer.redeem(token))));

        String again = token(CACHE.apply(redeemer.post(id, gift)));
        // Eight concurrent redeems of a fresh token yield the gift exactly once.
        assertEquals(1, Collections.frequency(together(() -> result(CACHE.apply(redeemer.redeem(again)))), gift));
    }

    @Test
    void badSignaturesAreCountedUpToTheTriesLimit() {
        Redeemer<Gift> redeemer = new Redeemer<>("GIFT", DB, Duration.ofMinutes(5), 2, false, Gift.class);
        String earlier = token(CACHE.apply(redeemer.post(id, gift)));
        // A second post for the same id replaces the first, so the earlier token no longer
        // verifies.
        String token = token(CACHE.apply(redeemer.post(id, gift)));

        assertEquals("SIGNATURE_NOT_MATCH", result(CACHE.apply(redeemer.redeem(earlier))));
        // A token for the id signed with a different secret also fails, which makes two bad
        // signatures.
        assertEquals("SIGNATURE_NOT_MATCH", result(CACHE.apply(redeemer.redeem(CryptographyUtil.signAsToken(id, "other")))));
        // Once the tries limit of 2 is reached, even the valid token is refused with
        // tries_limit_reached.
        assertEquals("tries_limit_reached", result(CACHE.apply(redeemer.redeem(token))));
    }

    @Test
    void unknownOrMalformedTokenIsRefused() {
        Redeemer<Gift> redeemer = new Redeemer<>("GIFT", DB, Duration.ofMinutes(5), 3, false, Gift.class);

        // The id was never posted, so the result is not_found rather than SIGNATURE_NOT_MATCH.
        assertEquals("not_found", result(CACHE.apply(redeemer.redeem(CryptographyUtil.signAsToken(id, "secret")))));
        // A token without a dot fails at the split and gives CryptographyUtil's MALFORMED_TOKEN
        // code.
        assertEquals("MALFORMED_TOKEN", result(CACHE.apply(redeemer.redeem("no-separator"))));
    }

}
