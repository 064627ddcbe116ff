// Stand-in for the maker's sort key (not to be had here).
package com.drarara.commons.dao.impl;

public class OrderByProp {

	private final String propertyName;
	private final boolean ascending;

	private OrderByProp(String propertyName, boolean ascending) {
		this.propertyName = propertyName;
		this.ascending = ascending;
	}

	public static OrderByProp asc(String propertyName) {
		return new OrderByProp(propertyName, true);
	}

	public static OrderByProp desc(String propertyName) {
		return new OrderByProp(propertyName, false);
	}

	public String getPropertyName() {
		return propertyName;
	}

	public boolean isAscending() {
		return ascending;
	}
}
