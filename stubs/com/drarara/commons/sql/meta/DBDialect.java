// Stand-in for the maker's SQL dialect (not to be had here): where the connection stands.
package com.drarara.commons.sql.meta;

import java.sql.Connection;
import java.sql.SQLException;

public class DBDialect {

	public String getCurrentDatabase(Connection connection) throws SQLException {
		return connection.getCatalog();
	}

	public String getCurrentSchema(Connection connection) throws SQLException {
		return connection.getSchema();
	}
}
