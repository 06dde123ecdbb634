/*
 * Signs a message as a token and reads the message back. signAsToken encodes the message as UTF-8,
 * signs those bytes with HMAC-SHA256 keyed by the secret's UTF-8 bytes, and joins both parts as
 * unpadded base64url around a dot. getMessage first decodes the message part without checking it,
 * then rebuilds the whole token from it and compares the two, so a change to either part fails.
 * Problems with the token come back as Left errors, and only a failure to set up the HMAC throws.
 */
package top.obnora.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import top.obnora.core.AbstractEither;
import top.obnora.core.ErrorMessage;
import top.obnora.core.Left;
import top.obnora.core.Right;

/**
 * Tokens of the form base64url(message) "." base64url(HMAC-SHA256 of the message keyed by the secret).
 */
public class CryptographyUtil {

    private static final String MODULE = "CORE";
    private static final String ENTITY_NAME = "CRYPTOGRAPHY";

    private static final ErrorMessage MALFORMED_TOKEN = new ErrorMessage(MODULE, ENTITY_NAME, "MALFORMED_TOKEN");
    private static final ErrorMessage SIGNATURE_NOT_MATCH = new ErrorMessage(MODULE, ENTITY_NAME, "SIGNATURE_NOT_MATCH");

    private static final String ALGORITHM = "HmacSHA256";
    private static final String TOKEN_SEPARATOR = ".";

    public static String signAsToken(String message, String secret) {
        byte[] theMessage = message.getBytes(StandardCharsets.UTF_8);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return StringUtil.join(encoder.encodeToString(theMessage), TOKEN_SEPARATOR, encoder.encodeToString(sign(theMessage, secret)));
    }

    /**
     * Reads the message from the token without verifying its signature.
     */
    public static AbstractEither<ErrorMessage, String> getMessageWithoutCheck(String token) {
        // The limit of -1 keeps trailing empty parts, so "abc." splits into two parts and "a.b.c"
        // into three; any count other than two is MALFORMED_TOKEN.
        String[] parts = token.split("\\" + TOKEN_SEPARATOR, -1);
        if (parts.length != 2) {
            return Left.apply(MALFORMED_TOKEN);
        }
        try {
            // The URL decoder throws IllegalArgumentException for characters outside the base64url
            // alphabet, which is mapped to MALFORMED_TOKEN; bytes that are not valid UTF-8 are
            // replaced rather than refused.
            return Right.apply(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return Left.apply(MALFORMED_TOKEN);
        }
    }

    /**
     * The message, only when the token is the one that signAsToken makes for it with this secret.
     */
    public static AbstractEither<ErrorMessage, String> getMessage(String token, String secret) {
        // Recomputing the whole token also refuses a message part written differently for the same
        // bytes, for example with padding. MessageDigest.isEqual does not stop at the first
        // differing byte.
        return getMessageWithoutCheck(token).flatMap(message ->
                MessageDigest.isEqual(signAsToken(message, secret).getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))
                        ? Right.apply(message)
                        : Left.apply(SIGNATURE_NOT_MATCH));
    }

    private static byte[] sign(byte[] message, String secret) {
        try {
            // A Mac holds state between init and doFinal, so a new instance per call lets threads
            // sign at the same time.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            // Getting here means the platform lacks HmacSHA256 or refused the key; the exception
            // is rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

}
