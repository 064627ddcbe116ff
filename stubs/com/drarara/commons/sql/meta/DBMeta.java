// Stand-in for the maker's database metadata (not to be had here): the database type from the driver's product
// name, and its dialect.
package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.UncategorizedSQLException;

public final class DBMeta {

	private final DBType dbType;

	private DBMeta(DBType dbType) {
		this.dbType = dbType;
	}

	public static DBMeta getMeta(DataSource dataSource) {
		return SQLUtils.execute(dataSource, DBMeta::getMeta);
	}

	public static DBMeta getMeta(Connection connection) {
		try {
			return new DBMeta(DBType.fromProductName(connection.getMetaData().getDatabaseProductName()));
		} catch (SQLException e) {
			throw new UncategorizedSQLException("getMeta", null, e);
		}
	}

	/**
	 * The dialect here uses only standard JDBC, so it needs no connection.
	 */
	public static DBDialect getDialect(DataSource dataSource) {
		return new DBDialect();
	}

	public DBType getDBType() {
		return dbType;
	}

	public DBDialect getDialect() {
		return new DBDialect();
	}
}
