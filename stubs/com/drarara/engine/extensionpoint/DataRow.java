// Stand-in for the engine's row class (not to be had here): named values, in the order they were set.
package com.drarara.engine.extensionpoint;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow implements IDataRow {

	private final Map<String, Object> values = new LinkedHashMap<>();

	@Override
	public Object getValue(String fieldName) {
		return values.get(fieldName);
	}

	public void setValue(String fieldName, Object value) {
		values.put(fieldName, value);
	}
}
