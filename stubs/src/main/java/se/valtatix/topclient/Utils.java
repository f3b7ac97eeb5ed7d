/*
 * Stand-in for the maker's telephony client library (not the maker's code): small static string
 * helpers the applications use.
 */
package se.valtatix.topclient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class Utils {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    /** The MD5 digest of the UTF-8 bytes of text as 32 lower-case hex digits. */
    public static String MD5Sum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for a non-empty text of digits, optionally led by one '+'. */
    public static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        String t = text.startsWith("+") ? text.substring(1) : text;
        return !t.isEmpty() && t.chars().allMatch(Character::isDigit);
    }

    /** True when both are null or both are equal. */
    public static boolean nullsafeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** n random characters from [A-Za-z0-9]. */
    public static String randomAlphanumeric(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
