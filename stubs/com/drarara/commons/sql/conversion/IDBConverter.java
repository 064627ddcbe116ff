// Stand-in for the maker's column converter (not to be had here): D is the database's type, J the Java one.
package com.drarara.commons.sql.conversion;

public interface IDBConverter<D, J> {

	D convertToDB(J javaValue);

	J convertFromDB(D dbValue, Class<J> expectedType);
}
