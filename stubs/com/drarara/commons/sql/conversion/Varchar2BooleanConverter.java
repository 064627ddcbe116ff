// Stand-in for the maker's flag converter (not to be had here): a Boolean column, or "1"/"0" text.
package com.drarara.commons.sql.conversion;

public class Varchar2BooleanConverter implements IDBConverter<Object, Boolean> {

	@Override
	public Object convertToDB(Boolean javaValue) {
		return javaValue == null ? null : javaValue ? "1" : "0";
	}

	@Override
	public Boolean convertFromDB(Object dbValue, Class<Boolean> expectedType) {
		if (dbValue == null || dbValue instanceof Boolean) {
			return (Boolean) dbValue;
		}
		return "1".equals(dbValue.toString());
	}
}
