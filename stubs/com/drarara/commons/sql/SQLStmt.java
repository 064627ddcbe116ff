// Stand-in for the maker's statement (not to be had here): SQL with :NAME parameters bound by value, which Spring's
// NamedParameterJdbcTemplate parses (repeated names and comments included) and runs on the given connection.
package com.drarara.commons.sql;

import java.sql.Connection;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class SQLStmt implements AutoCloseable {

	private final Connection connection;
	private final String sql;
	private final MapSqlParameterSource params = new MapSqlParameterSource();
	private int fetchSize = -1;

	public SQLStmt(Connection connection, String sql) {
		this.connection = connection;
		this.sql = sql;
	}

	public void setParamValue(String name, Object value) {
		params.addValue(name, value);
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public <T> List<T> queryList(ISQLRowMapper<T> rowMapper) {
		return template(connection, fetchSize).query(sql, params,
				(resultSet, rowNum) -> rowMapper.mapRow(new SQLResultSet(resultSet)));
	}

	/**
	 * Each query's JDBC statement is closed when the query ends, so nothing is left open here.
	 */
	@Override
	public void close() {
	}

	static NamedParameterJdbcTemplate template(Connection connection, int fetchSize) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
		jdbcTemplate.setFetchSize(fetchSize);
		return new NamedParameterJdbcTemplate(jdbcTemplate);
	}
}
