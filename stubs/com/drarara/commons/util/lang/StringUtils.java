// Stand-in for the maker's string utilities (not to be had here); hands on to Spring.
package com.drarara.commons.util.lang;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * True when the text holds at least one non-whitespace character.
	 */
	public static boolean hasText(String text) {
		return org.springframework.util.StringUtils.hasText(text);
	}
}
