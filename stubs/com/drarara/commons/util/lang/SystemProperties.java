// Stand-in for the maker's system property helpers (not to be had here).
package com.drarara.commons.util.lang;

public final class SystemProperties {

	private SystemProperties() {
	}

	/**
	 * The property read as a boolean ("true" in any case), or the default when it is not set.
	 */
	public static boolean booleanProp(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
