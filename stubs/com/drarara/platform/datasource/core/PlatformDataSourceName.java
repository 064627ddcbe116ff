// Stand-in for the platform's data source name (not to be had here).
package com.drarara.platform.datasource.core;

public class PlatformDataSourceName {

	private final String name;

	public PlatformDataSourceName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
