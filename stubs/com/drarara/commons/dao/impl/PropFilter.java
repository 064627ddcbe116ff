// Stand-in for the maker's property filter (not to be had here): the property equals the value.
package com.drarara.commons.dao.impl;

public class PropFilter {

	private final String propertyName;
	private final Object value;

	public PropFilter(String propertyName, Object value) {
		this.propertyName = propertyName;
		this.value = value;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getValue() {
		return value;
	}
}
