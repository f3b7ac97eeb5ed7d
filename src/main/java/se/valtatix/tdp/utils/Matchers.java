/*
 * Patterns that find e-mail addresses and web addresses in free text, so that chat and contact
 * text can show them as links. URL_PATTERN matches addresses with an http, https or ftp scheme and
 * bare ones starting with "www."; trailing punctuation such as a full stop is left out.
 */
package se.valtatix.tdp.utils;

import java.util.regex.Pattern;

public final class Matchers {
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public static final Pattern URL_PATTERN = Pattern.compile(
            "(?:(?:https?|ftp)://|www\\.)[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]",
            Pattern.CASE_INSENSITIVE);

    private Matchers() {
    }
}
