// Stand-in for the maker's JDBC helper (not to be had here). Runs on the connection of the current Spring
// transaction, if any, through NamedParameterJdbcTemplate.
package com.drarara.commons.sql.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public final class SimpleJdbcHelper {

	/**
	 * SQL text written into a statement as it is, in place of a bound value.
	 */
	public static final class Literal {
		private final String sql;

		private Literal(String sql) {
			this.sql = sql;
		}

		public static Literal of(String sql) {
			return new Literal(sql);
		}
	}

	private SimpleJdbcHelper() {
	}

	/**
	 * Updates the rows whose columns equal onParams with updateParams; when none matched, inserts a row of the on,
	 * update and insert-only values, the insert-only ones winning. Values are bound, Literals written as they are.
	 *
	 * @return the number of rows changed
	 */
	public static int upsert(DataSource dataSource, String tableName, Map<String, ?> onParams,
			Map<String, ?> updateParams, Map<String, ?> otherInsertParams) {
		NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(dataSource);
		MapSqlParameterSource values = new MapSqlParameterSource();
		StringJoiner set = new StringJoiner(", ");
		updateParams.forEach((column, value) -> set.add(column + " = " + bind("U_" + column, value, values)));
		StringJoiner where = new StringJoiner(" and ");
		onParams.forEach((column, value) -> where.add(column + " = " + bind("W_" + column, value, values)));
		int updated = jdbc.update("update " + tableName + " set " + set + " where " + where, values);
		if (updated > 0) {
			return updated;
		}
		Map<String, Object> row = new LinkedHashMap<>(onParams);
		row.putAll(updateParams);
		row.putAll(otherInsertParams);
		StringJoiner columns = new StringJoiner(", ");
		StringJoiner expressions = new StringJoiner(", ");
		row.forEach((column, value) -> {
			columns.add(column);
			expressions.add(bind("I_" + column, value, values));
		});
		return jdbc.update("insert into " + tableName + " (" + columns + ") values (" + expressions + ")", values);
	}

	private static String bind(String name, Object value, MapSqlParameterSource values) {
		if (value instanceof Literal) {
			return ((Literal) value).sql;
		}
		values.addValue(name, value);
		return ":" + name;
	}
}
