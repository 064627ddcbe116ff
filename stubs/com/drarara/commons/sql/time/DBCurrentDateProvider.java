// Stand-in for the maker's database clock (not to be had here): asks the database for its current timestamp.
package com.drarara.commons.sql.time;

import com.drarara.commons.util.time.CurrentDateProvider;

import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DBCurrentDateProvider implements CurrentDateProvider {

	private final JdbcTemplate jdbcTemplate;

	public DBCurrentDateProvider(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public Date getCurrentDate() {
		Timestamp now = jdbcTemplate.queryForObject("select current_timestamp", Timestamp.class);
		return new Date(now.getTime());
	}
}
