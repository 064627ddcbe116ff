// Stand-in for the maker's class to table mapping (not to be had here).
package com.drarara.commons.dao.metadata.impl;

import java.util.ArrayList;
import java.util.List;

public class DAOClassMapping {

	private final String className;
	private final String tableName;
	private final List<DAOPropertyMapping> propertyMappings = new ArrayList<>();
	private List<String> pkProps;

	DAOClassMapping(String className, String tableName) {
		this.className = className;
		this.tableName = tableName;
	}

	public String getClassName() {
		return className;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The live list: a mapping added to it belongs to the class.
	 */
	public List<DAOPropertyMapping> getPropertyMappings() {
		return propertyMappings;
	}

	public void setPKProps(List<String> pkProps) {
		this.pkProps = pkProps;
	}
}
