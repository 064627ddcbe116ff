// Stand-in for the maker's DDL statement (not to be had here).
package com.drarara.mdm.runtime.model.dbschema.ddl;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DDLStatement {

	private final String sql;

	public DDLStatement(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Runs the statements in order; the first failure stops the run.
	 */
	public static void executeDDLStatements(DataSource dataSource, List<DDLStatement> statements) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		for (DDLStatement statement : statements) {
			jdbcTemplate.execute(statement.getSql());
		}
	}
}
