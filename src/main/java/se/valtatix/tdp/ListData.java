/*
 * Wraps a list item with a lowercase filter index and a sort index. Items sort by comparing their
 * sort-index strings, and filter tests typed search terms against the filter index.
 */
package se.valtatix.tdp;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ListData<T> implements Comparable<ListData<?>> {
	private final AtomicReference<String> mFilterIndex = new AtomicReference<>("");
	private final AtomicBoolean mIsFilterMatching = new AtomicBoolean(true);
	private final AtomicReference<String> mSortIndex = new AtomicReference<>("");
	private T mData;

	public ListData(T data) {
		mData = data;
	}

	public final T getData() {
		return mData;
	}

	public final void setData(T data) {
		mData = data;
	}

	@Override
	public final int compareTo(ListData<?> o) {
		return mSortIndex.get().compareTo(o.mSortIndex.get());
	}

	/**
	 * Parts are joined without separators, so a term can match across a boundary: the parts "Ann"
	 * and "Smith" give "annsmith", which contains "nsm". Null parts are not skipped here.
	 */
	public final void setFilterIndex(String... index) {
		StringBuilder sb = new StringBuilder();
		for (String s : index) {
			sb.append(s.trim().toLowerCase());
		}
		mFilterIndex.set(sb.toString());
	}

	public final void appendFilterIndex(String... index) {
		StringBuilder sb = new StringBuilder(mFilterIndex.get());
		for (String s : index) {
			if (s != null)
				sb.append(s.trim().toLowerCase());
		}
		mFilterIndex.set(sb.toString());
	}

	public final void setSortIndex(String text) {
		mSortIndex.set(text.trim().toLowerCase());
	}

	/**
	 * Null or empty input matches everything. Otherwise each argument is an alternative, and it
	 * matches when every space-separated word is a substring of the index. For example, {"foo
	 * bar", "baz"} against "foobarqux" matches on the first alternative.
	 */
	public final boolean filter(String... orTerms) {
		boolean matching = false;
		if (orTerms == null || orTerms.length == 0 || orTerms[0] == null || orTerms[0].length() == 0) {
			matching = true;
		} else {
			String index = mFilterIndex.get().toLowerCase();
			for (String orTerm: orTerms) {
				matching = true;
				for (String term: orTerm.trim().toLowerCase().split(" ")) {
					String t = term.trim();
					if (t.length() > 0 && !index.contains(t)) {
						matching = false;
						break;
					}
				}
				if (matching)
					break;
			}
		}
		if (mIsFilterMatching.get() != matching)
			mIsFilterMatching.set(matching);
		return matching;
	}
}
