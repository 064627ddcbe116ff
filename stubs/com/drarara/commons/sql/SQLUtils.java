// Stand-in for the maker's SQL utilities (not to be had here); hands on to Spring's JDBC support.
package com.drarara.commons.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.datasource.DataSourceUtils;

public final class SQLUtils {

	private SQLUtils() {
	}

	/**
	 * Runs the callback on a connection of the data source (the one of the current Spring transaction, if any) and
	 * releases it after; an SQLException is thrown on unchecked.
	 */
	public static <T> T execute(DataSource dataSource, ITransactionCallback<T> callback) {
		Connection connection = DataSourceUtils.getConnection(dataSource);
		try {
			return callback.doInTransaction(connection);
		} catch (SQLException e) {
			throw new UncategorizedSQLException("execute", null, e);
		} finally {
			DataSourceUtils.releaseConnection(connection, dataSource);
		}
	}

	/**
	 * Runs an update whose :NAME parameters take the values of the map.
	 *
	 * @return the number of rows changed
	 */
	public static int executeUpdate(Connection connection, String sql, Map<String, ?> params) {
		return SQLStmt.template(connection, -1).update(sql, params);
	}
}
