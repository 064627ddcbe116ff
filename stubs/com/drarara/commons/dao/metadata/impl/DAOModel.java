// Stand-in for the maker's DAO model (not to be had here): the class to table mappings.
package com.drarara.commons.dao.metadata.impl;

import java.util.HashMap;
import java.util.Map;

public class DAOModel {

	private final Map<String, DAOClassMapping> classMappings = new HashMap<>();

	public DAOClassMapping addTableClassMapping(String className, String tableName) {
		DAOClassMapping mapping = new DAOClassMapping(className, tableName);
		classMappings.put(className, mapping);
		return mapping;
	}

	public DAOClassMapping getClassMapping(String className) {
		DAOClassMapping mapping = classMappings.get(className);
		if (mapping == null) {
			throw new IllegalArgumentException("No table mapped for " + className);
		}
		return mapping;
	}
}
