// Stand-in for the maker's NUMBER to Long converter (not to be had here).
package com.drarara.commons.sql.conversion;

import java.math.BigDecimal;

public class BigDecimal2LongConverter implements IDBConverter<BigDecimal, Long> {

	@Override
	public BigDecimal convertToDB(Long javaValue) {
		return javaValue == null ? null : BigDecimal.valueOf(javaValue);
	}

	@Override
	public Long convertFromDB(BigDecimal dbValue, Class<Long> expectedType) {
		return dbValue == null ? null : dbValue.longValueExact();
	}
}
