/*
 * The search the contacts table runs when the operator types in the search field. The criteria are
 * split at white space into terms, and a contact is kept only when every term hits at least one of
 * its visible cells, as the table's model renders them (the status icon column is not searched).
 * A term hits a cell in one of three ways, best first: the cell has a word that starts with the
 * term (or, for a number, the cell's digits contain the term's digits without leading zeros); a
 * word sounds like the term (Soundex); or a word starts with something one or two typing errors
 * away from the term.
 * Each hit marks the cell on the contact with the matching highlight, which the model paints.
 * The kept contacts come back best first, in directory order among equals.
 */
package se.valtatix.lisa.contacttable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.tdp.viewablecontact.ViewableContact;

public class Search {

    /** Terms shorter than this get no phonetic match; short keys sound like too much. */
    private static final int MIN_PHONETIC_LENGTH = 3;
    /** Terms shorter than this get no typing-error match. */
    private static final int MIN_LEVENSHTEIN_LENGTH = 4;
    /** Terms at least this long may be two typing errors away; shorter ones one. */
    private static final int TWO_ERRORS_LENGTH = 8;

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{L}\\p{N}]+");
    /** A phone number as typed: digits, an optional leading plus, dashes. */
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d[\\d-]*");

    /** How a term hit a cell; the ordinal is the rank, lower is better. */
    private enum Hit {
        EXACT, PHONETIC, LEVENSHTEIN
    }

    /**
     * Returns the contacts of all that match criteria, best first, as a new list the caller may
     * change. Blank criteria keep every contact and mark nothing.
     */
    public List<ViewableContact> search(ContactTableModel model, List<TableColumn> orderedColumns, List<ViewableContact> all, String criteria) {
        final String trimmed = criteria.trim();
        if (trimmed.isEmpty()) {
            return new ArrayList<ViewableContact>(all);
        }

        final List<Term> terms = new ArrayList<Term>();
        for (String text : WHITESPACE.split(trimmed)) {
            terms.add(new Term(text));
        }

        final List<TableColumn> columns = new ArrayList<TableColumn>(orderedColumns);
        columns.remove(model.getStatusIconColumn());

        final List<ViewableContact> result = new ArrayList<ViewableContact>();
        final Map<ViewableContact, Integer> scores = new HashMap<ViewableContact, Integer>();

        for (ViewableContact contact : all) {
            final Map<TableColumn, Hit> marks = new HashMap<TableColumn, Hit>();
            int score = 0;
            boolean matches = true;

            for (Term term : terms) {
                Hit best = null;
                for (TableColumn column : columns) {
                    final String text = model.getText(column, contact);
                    final Hit hit = text != null && !text.isEmpty() ? term.match(text) : null;
                    if (hit != null) {
                        final Hit marked = marks.get(column);
                        if (marked == null || hit.ordinal() < marked.ordinal()) {
                            marks.put(column, hit);
                        }
                        if (best == null || hit.ordinal() < best.ordinal()) {
                            best = hit;
                        }
                    }
                }
                if (best == null) {
                    matches = false;
                    break;
                }
                score += best.ordinal();
            }

            if (matches) {
                for (Map.Entry<TableColumn, Hit> mark : marks.entrySet()) {
                    switch (mark.getValue()) {
                        case EXACT:
                            contact.setHighlight(mark.getKey());
                            break;
                        case PHONETIC:
                            contact.setFuzzyHighlight(mark.getKey());
                            break;
                        default:
                            contact.setLevenshteinHighlight(mark.getKey());
                            break;
                    }
                }
                scores.put(contact, score);
                result.add(contact);
            }
        }

        // A stable sort, so equally good contacts keep their directory order.
        Collections.sort(result, new Comparator<ViewableContact>() {
            @Override
            public int compare(ViewableContact c1, ViewableContact c2) {
                return scores.get(c1).compareTo(scores.get(c2));
            }
        });
        return result;
    }

    /**
     * One search term, with the forms it is compared in worked out once per search.
     */
    private static final class Term {
        final String mText;
        /** The digits of a number term, null for other terms. */
        final String mDigits;
        /** The Soundex key, null when the term is too short to sound like anything. */
        final String mPhonetic;
        final int mMaxErrors;

        Term(String text) {
            mText = text.toLowerCase(Locale.ROOT);
            mDigits = NUMBER.matcher(text).matches() ? withoutTrunkPrefix(digitsOf(text)) : null;
            mPhonetic = mDigits == null && mText.length() >= MIN_PHONETIC_LENGTH ? soundex(mText) : null;
            if (mDigits != null || mText.length() < MIN_LEVENSHTEIN_LENGTH) {
                mMaxErrors = 0;
            } else {
                mMaxErrors = mText.length() >= TWO_ERRORS_LENGTH ? 2 : 1;
            }
        }

        /**
         * Returns the best way this term hits the cell text, or null.
         */
        Hit match(String cell) {
            final String lower = cell.toLowerCase(Locale.ROOT);
            if (startsWord(lower, mText)) {
                return Hit.EXACT;
            }
            if (mDigits != null) {
                // Numbers are compared on their digits only, so "0701234" finds "+46 70-123 45 67".
                return digitsOf(cell).contains(mDigits) ? Hit.EXACT : null;
            }

            Hit result = null;
            for (String word : WORD_SEPARATOR.split(lower)) {
                if (word.isEmpty()) {
                    continue;
                }
                if (mPhonetic != null && soundex(word).startsWith(mPhonetic)) {
                    return Hit.PHONETIC;
                }
                if (result == null && mMaxErrors > 0 && prefixDistance(word) <= mMaxErrors) {
                    result = Hit.LEVENSHTEIN;
                }
            }
            return result;
        }

        /**
         * The fewest edits that turn the term into the start of the word, trying the word's
         * starts one shorter, as long as and one longer than the term.
         */
        private int prefixDistance(String word) {
            int best = Integer.MAX_VALUE;
            for (int length = mText.length() - 1; length <= mText.length() + 1; length++) {
                if (length <= word.length()) {
                    best = Math.min(best, levenshtein(mText, word.substring(0, length)));
                }
            }
            return best;
        }
    }

    /**
     * True when text occurs in cell at the start of a word, e.g. "sv" in "anna svensson" or in
     * "anna.svensson@example.com", but not in "eriksvik".
     */
    static boolean startsWord(String cell, String text) {
        int index = cell.indexOf(text);
        while (index >= 0) {
            if (index == 0 || !Character.isLetterOrDigit(cell.charAt(index - 1))) {
                return true;
            }
            index = cell.indexOf(text, index + 1);
        }
        return false;
    }

    static String digitsOf(String text) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Leading zeros (trunk or international prefix) are dropped, so "0709876543" finds
     * "+46709876543" as well as "0709876543"; zeros alone stay.
     */
    static String withoutTrunkPrefix(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }

    /**
     * Soundex works through one shared static cursor and cache, so calls are serialized.
     */
    private static String soundex(String word) {
        synchronized (Soundex.class) {
            return Soundex.normalize(word, true);
        }
    }

    /**
     * Insertions, deletions and substitutions, each counting one.
     */
    static int levenshtein(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            final int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
