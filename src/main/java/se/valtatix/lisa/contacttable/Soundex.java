/*
 * Reduces a word to a sound-alike key by scanning it from left to right and replacing each
 * recognised letter group with a shared code, so "schack" and "shack" both become "xak". The
 * static block flattens the replacements table once into a map from letter group to code.
 * normalize walks the input through the shared fs cursor and tries the longest group first.
 * Results can be kept in an unbounded cache keyed by the input string.
 */
package se.valtatix.lisa.contacttable;

import java.util.HashMap;
import java.util.Map;

public class Soundex {

	public static String normalize(String string) {
		return normalize(string, false);
	}

	/**
	 * Applies the uncached normalize to each element in order, so the result has the same length
	 * and an empty array gives an empty array.
	 */
	public static String[] normalize(String[] strings) {
		final String[] result = new String[strings.length];
		int i = 0;
		for (String s : strings) {
			result[i++] = normalize(s);
		}
		return result;
	}

	/**
	 * Matching is greedy: at each position a three-letter group is tried, then two letters, then
	 * one, and the first hit wins. A char with no entry is copied unchanged, which includes
	 * uppercase letters, digits and 'a'. For "schack", "sch" gives "x", "a" is copied, "ack" and
	 * "ac" miss, and "ck" gives "k", so the result is "xak".
	 */
	public static String normalize(final String string, boolean useCache) {
		String normalized = useCache ? cache.get(string) : null;

		if (normalized == null) {
			// fs is static and reused, so every call resets it to the new string at offset zero
			// before scanning.
			fs.mString = string;
			fs.offset = 0;

			final StringBuilder sb = new StringBuilder();

			while (fs.length() > 0) {
				Phoneme phoneme = null;

				// These length checks keep subString inside the string; a three-letter lookup
				// needs at least three chars left.
				if (fs.length() > 2) {
					phoneme = getPhoneme(fs.subString(0, 3));
				}

				if ( phoneme == null && fs.length() > 1) {
					phoneme = getPhoneme(fs.subString(0, 2));
				}

				if ( phoneme == null ) {
					phoneme = getPhoneme(fs.subString(0, 1));
				}

				if (phoneme != null) {
					sb.append(phoneme.replacement);
					// Advancing by the matched group's length means letters consumed by a group
					// are never looked up again.
					fs.offset += phoneme.phoneme.length();
				} else {
					sb.append(fs.charAt(0));
					++fs.offset;
				}
			}
			normalized = sb.toString();

			if (useCache) {
				cache.put(string, normalized);
			}
		}

		return normalized;
	}

	private static Phoneme getPhoneme(String key) {
		return mPhonemeMap.get(key);
	}


	private static final OffsetString fs = new OffsetString();

	/**
	 * Read-only view of mString starting at offset; charAt, length and subString are relative to
	 * it, so raising offset consumes input without copying.
	 */
	private static class OffsetString {
		private String mString;
		private int offset;

		boolean startsWith(String string) {
			if (string.length() < length()) {
				for (int i = 0; i < string.length(); i++) {
					if (string.charAt(i) != charAt(i)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		char charAt(int index) {
			return mString.charAt(offset+index);
		}
		int length() {
			return mString.length()-offset;
		}
		String subString(int beginIndex, int endIndex) {
			return mString.substring(offset+beginIndex, offset+endIndex);
		}

	}


	/**
	 * One output code together with every letter group that maps to it.
	 */
	private static class Replacement {
		final String key;
		final String[] phonemes;

		Replacement(String key, String[] phonemes) {
			this.key = key;
			this.phonemes = phonemes;
		}
	}


	private final static Replacement[] replacements = {
		/* Vowels */
		new Replacement("o",	new String[] {"au", "ao", "iu", "eu", "ou", "uh", "o", "å", "ü"}),
		new Replacement("e",	new String[] {"j", "io", "oe", "ae", "ai", "ie", "ye", "eh", "i", "y", "ä", "ö", "é", "ee"}),

		new Replacement("p",	new String[] {"pp"}),
		new Replacement("b",	new String[] {"dd", "hd", "d", "pp", "p"}),

		new Replacement("ks",	new String[] {"x"}),

		new Replacement("ka",	new String[] {"ca"}),
		new Replacement("k",	new String[] {"co", "ck", "q", "gg", "ch"}),

		new Replacement("s",	new String[] {"c", "z", "ss"}),

		new Replacement("x",	new String[] {"zh", "sh", "sch", "ssj", "sj", "tj"}),

		new Replacement("l",	new String[] {"ll", "hl"}),
		new Replacement("m",	new String[] {"hn", "mm", "mn", "nn", "n"}),
		new Replacement("t",	new String[] {"th", "tt"}),

		new Replacement("v",	new String[] {"fv", "ph", "ff", "f", "wh", "fh", "w", "h"}),
		new Replacement("j",	new String[] {"lj", "gj", "dj", "g"}),

		new Replacement("r",	new String[] {"rr", "hr"})
	};


	/**
	 * Keeps the matched group with its code so normalize knows how far to advance.
	 */
	static class Phoneme {
		final String phoneme;
		final String replacement;
		Phoneme(String phoneme, String replacement) {
			this.phoneme = phoneme;
			this.replacement = replacement;
		}
	}

	private final static Map<String, Phoneme> mPhonemeMap = new HashMap<String, Phoneme>();
	static {
		for (Replacement r : replacements) {
			for (String p : r.phonemes) {
				mPhonemeMap.put(p, new Phoneme(p, r.key));
			}
		}
	}
	private static HashMap<String, String> cache = new HashMap<String, String>();
}
