// Stand-in for the maker's result set (not to be had here): the getters the code calls, with SQLException thrown
// on unchecked.
package com.drarara.commons.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.UncategorizedSQLException;

public class SQLResultSet {

	private interface Getter<T> {
		T get() throws SQLException;
	}

	private final ResultSet resultSet;

	public SQLResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public String getString(String column) {
		return read(() -> resultSet.getString(column));
	}

	public long getLong(String column) {
		return read(() -> resultSet.getLong(column));
	}

	public boolean getBoolean(String column) {
		return read(() -> resultSet.getBoolean(column));
	}

	public Object getObject(String column) {
		return read(() -> resultSet.getObject(column));
	}

	/**
	 * The value of a column, by position (from 1), as the driver maps the column's SQL type.
	 */
	public Object getObject(int index, int sqlType) {
		return read(() -> resultSet.getObject(index));
	}

	public Timestamp getTimestamp(String column) {
		return read(() -> resultSet.getTimestamp(column));
	}

	/**
	 * True when the last value read was SQL NULL.
	 */
	public boolean wasNull() {
		return read(resultSet::wasNull);
	}

	private <T> T read(Getter<T> getter) {
		try {
			return getter.get();
		} catch (SQLException e) {
			throw new UncategorizedSQLException("read", null, e);
		}
	}
}
