// Stand-in for the platform's data source provider (not to be had here). A named data source is configured by
// the system properties datasource.NAME.url, datasource.NAME.user and datasource.NAME.password.
package com.drarara.platform.datasource.core;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class PlatformDataSourceProvider {

	public DataSource getDataSource(PlatformDataSourceUsage usage, PlatformDataSourceName name) {
		String prefix = "datasource." + name.getName() + ".";
		String url = System.getProperty(prefix + "url");
		if (url == null) {
			throw new IllegalArgumentException("No platform data source named " + name.getName() + " for " + usage);
		}
		return new DriverManagerDataSource(url, System.getProperty(prefix + "user"),
				System.getProperty(prefix + "password"));
	}
}
