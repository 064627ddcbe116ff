// Stand-in for the maker's TIMESTAMP to Date converter (not to be had here).
package com.drarara.commons.sql.conversion;

import java.sql.Timestamp;
import java.util.Date;

public class SqlTimestamp2UtilDateConverter implements IDBConverter<Timestamp, Date> {

	public static Timestamp utilDate2SqlTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	@Override
	public Timestamp convertToDB(Date javaValue) {
		return utilDate2SqlTimestamp(javaValue);
	}

	@Override
	public Date convertFromDB(Timestamp dbValue, Class<Date> expectedType) {
		return dbValue == null ? null : new Date(dbValue.getTime());
	}
}
