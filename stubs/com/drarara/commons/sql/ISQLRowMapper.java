// Stand-in for the maker's row mapper (not to be had here): turns the current row into one object.
package com.drarara.commons.sql;

@FunctionalInterface
public interface ISQLRowMapper<T> {

	T mapRow(SQLResultSet resultSet);
}
