// Stand-in for the maker's object utilities (not to be had here).
package com.drarara.commons.util.lang;

import java.util.Comparator;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Orders like compareTo, with null before any value.
	 */
	public static <T extends Comparable<? super T>> int defaultCompare(T first, T second) {
		return Comparator.nullsFirst(Comparator.<T>naturalOrder()).compare(first, second);
	}
}
