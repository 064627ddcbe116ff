// Stand-in for the maker's assertions (not to be had here); hands on to Spring.
package com.drarara.commons.util.lang;

public final class Assert {

	private Assert() {
	}

	/**
	 * @throws IllegalArgumentException when the argument is null
	 */
	public static void assertArgumentNotNull(Object argument) {
		org.springframework.util.Assert.notNull(argument, "Argument must not be null");
	}
}
